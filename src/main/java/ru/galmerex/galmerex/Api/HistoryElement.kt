/*
 * Gson model of one element's history: its type code, element string, optional pdk, unit and
 * timestamped readings.
 */
package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

data class HistoryElement(
    @SerializedName("element_type") val type: Int,
    @SerializedName("element") val element: String,
    @SerializedName("pdk") val pdk: Double?,
    @SerializedName("unit") val unit: String,
    @SerializedName("items") val items: List<HistoryLogItem>
)
