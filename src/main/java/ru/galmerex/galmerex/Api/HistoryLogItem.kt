/*
 * Gson model of one reading, with the capture time kept as a raw string.
 */
package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

data class HistoryLogItem(
    @SerializedName("captured_at") val captured_at: String,
    @SerializedName("value") val value: Double
)
