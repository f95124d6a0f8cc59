package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

// Класс для настроек приложения
data class Settings(
    @SerializedName("show_time") val show_time: Boolean, // Показывать ли время
    @SerializedName("show_geolocation") val showGeolocation: Boolean  // Показывать ли местоположение
)
