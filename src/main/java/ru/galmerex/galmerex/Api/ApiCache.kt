/*
 * Holds API results in process-wide mutable fields that any caller may read or replace, without
 * synchronization.
 */
package ru.galmerex.galmerex.Api

object ApiCache {
    var settings: Settings? = null

    var cities: MutableMap<Int, City> = mutableMapOf()

    var pages: List<Page> = listOf()

    var notifications: List<Notification> = listOf()

    var mapMarkers: List<Post> = listOf()

    var strings = mapOf<String, String>()
}
