package ru.galmerex.galmerex.Api

// Класс для уведомлений, которые приходят от сервера
data class Notification(
    val id: Int,        // Уникальный идентификатор уведомления
    val content: String, // Текст уведомления
    val sent_at: String   // Время отправки уведомления
)
