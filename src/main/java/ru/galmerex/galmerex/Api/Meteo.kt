package ru.galmerex.galmerex.Api

// Класс для данных о погоде
data class Meteo(
    val t: Double?,   // Температура
    val p: Double?,   // Давление
    val hum: Double?, // Влажность
    val ws: Double?,  // Скорость ветра
    val wd: Double?   // Направление ветра
)
