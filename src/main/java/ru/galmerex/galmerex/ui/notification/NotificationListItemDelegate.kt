/*
 * Callback through which the notification list hands a row's content to be shared.
 */
package ru.galmerex.galmerex.ui.notification

interface NotificationListItemDelegate {
    fun shareNotification(content: String)
}
