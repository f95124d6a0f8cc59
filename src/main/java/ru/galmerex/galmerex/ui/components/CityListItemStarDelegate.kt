/*
 * Callback for a list row's star button, which receives the row's city id or null.
 */
package ru.galmerex.galmerex.ui.components

interface CityListItemStarDelegate {
    fun starBtnClicked(cityId: Int?)
}
