/*
 * Holds the shared, mutable list of settings rows; the fragment fills it once and the adapter
 * displays it.
 */
package ru.galmerex.galmerex.ui.settings.dummy

import android.graphics.drawable.Drawable

object SettingsItems {

    /**
     * Массив элементов списка настроек
     */
    val ITEMS: MutableList<SettingsItem> = ArrayList()

    /**
     * Элемент настроек
     */
    data class SettingsItem(val id: String, val content: String, val icon: Drawable) {
        override fun toString(): String = content
    }

}
