package ru.galmerex.galmerex.Api

import com.google.gson.annotations.SerializedName

// Основной класс ответа от сервера, который содержит все данные
data class IndexResponse(
    @SerializedName("current_time") val currentTime: String, // Текущее время с сервера
    val cities: List<City>, // Список городов
    val pages: List<Page>, // Список страниц
    val notifications: List<Notification>, // Список уведомлений
    val settings: Settings, // Настройки
    @SerializedName("string_asset") val stringAsset: Map<String, String> // Строковые ассеты
)
