package ru.galmerex.galmerex.ui.notification

/**
 * The adapter calls this with the notification text when its share button is tapped.
 */
interface NotificationListItemDelegate {
    fun ShareNotification(content: String)
}
