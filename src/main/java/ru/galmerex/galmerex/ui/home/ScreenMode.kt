/*
 * Home screen's display choice: the city list or the map.
 */
package ru.galmerex.galmerex.ui.home

enum class ScreenMode {
    LIST, MAP
}
