package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

// Класс для средних данных по датчикам
data class PostHomeAvgMapSensorValue(
    @SerializedName("sensor_id")
    val sensorId: Int,
    @SerializedName("pdk_val")
    val pdkValue: Double? // Позволяет использовать null значения для этого поля
)
