/*
 * Receives the id of a tapped settings row from the adapter.
 */
package ru.galmerex.galmerex.ui.settings

interface SettingsItemRecyclerViewDelegate {

    fun clickItem(id: String)

}
