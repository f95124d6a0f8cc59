package ru.galmerex.galmerex.Api

// Класс для страницы, с описанием и контентом
data class Page(
    val id: String,   // Идентификатор страницы
    val name: String, // Название страницы
    val content: String // Содержимое страницы
)
