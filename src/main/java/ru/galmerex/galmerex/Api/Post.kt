package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

// Класс, представляющий данные о точке на карте (сенсор)
data class Post(
    val id: Int,                             // ID точки
    val name: String,                        // Название точки
    @SerializedName("pdk_marker_name") val pdkMarkerName: String?,  // PDK Marker name
    val lat: Double,                         // Широта
    val lon: Double,                         // Долгота
    val meteo: Meteo,                        // Данные Meteo
    @SerializedName("highest_pollution") val highestPollution: HighestPollution?,  // Максимальное загрязнение
    @SerializedName("avg_map_sensors") val avgMapSensors: List<PostHomeAvgMapSensorValue>?  // Средние данные по датчикам (опционально)
)
