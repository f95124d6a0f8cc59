/*
 * Gson model of a city; mapSensors is nullable because map_sensors may be absent.
 */
package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

data class City(
    val id: Int,
    val lat: Double,
    val lon: Double,
    val name: String,
    val observatories: List<Post>,
    @SerializedName("map_sensors") val mapSensors: List<CityAvgHomeMapSensor>?
)
