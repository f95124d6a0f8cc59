package ru.galmerex.galmerex.Api

// Датчик, по которому город показывает средние значения на карте
data class CityAvgHomeMapSensor(
    val id: Int,      // ID датчика, тот же, что sensor_id у значений поста
    val name: String  // Название вещества
)
