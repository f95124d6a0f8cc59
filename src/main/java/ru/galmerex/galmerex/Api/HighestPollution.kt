/*
 * Gson model of a pollutant reading with its pdk value and capture time string.
 */
package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

data class HighestPollution(
    @SerializedName("pollutant_name") val pollutant_name: String,
    val pdk: Double,
    val captured_at: String
)
