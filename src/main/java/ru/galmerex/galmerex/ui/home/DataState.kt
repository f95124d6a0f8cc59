/*
 * Load progress of a screen's data: loading, loaded or failed.
 */
package ru.galmerex.galmerex.ui.home

enum class DataState {
    LOADING, LOADED, FAILED
}
