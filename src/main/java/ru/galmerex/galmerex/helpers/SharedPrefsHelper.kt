/*
 * Keeps the favourite city id and the time notifications were last read in one private preferences
 * file. The setters use apply, which updates the in-memory values at once, so the getters see the
 * change immediately while the disk write happens later.
 */
package ru.galmerex.galmerex.helpers

import android.content.Context
import android.content.Context.MODE_PRIVATE

import java.util.Date

const val SHARED_PREFS_NAME = "GalmerexPrefs"

const val FAVORITE_CITY_KEY = "FavoriteCityId"
const val LAST_READ_NOTIFICATION_DATE = "LastReadNotificationDate"

object SharedPrefsHelper {
    fun getFavoriteCityId(context: Context): Int? {
        val sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
        // -1 marks a missing key and becomes null, so a stored id of -1 would also read back as
        // null.
        val cityId = sharedPref.getInt(FAVORITE_CITY_KEY, -1)
        return if (cityId == -1) null
        else cityId
    }

    fun setFavoriteCityId(context: Context, id: Int?) {
        val sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)

        with(sharedPref.edit()) {
            if (id != null) {
                putInt(FAVORITE_CITY_KEY, id)

            } else {
                remove(FAVORITE_CITY_KEY)
            }
            apply()
        }
    }

    fun isCityFavorite(context: Context, id: Int): Boolean {
        val sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)

        // When no favourite is stored, the default -1 is compared instead, so the result is false
        // for every id except -1.
        return id == sharedPref.getInt(FAVORITE_CITY_KEY, -1)
    }

    fun getLastReadNotificationDate(context: Context): Date {
        val sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)

        // When nothing is stored, this returns the epoch (time 0).
        return Date(sharedPref.getLong(LAST_READ_NOTIFICATION_DATE, 0))
    }

    fun setLastReadNotificationDate(context: Context, date: Date) {
        val sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)

        with(sharedPref.edit()) {
            putLong(LAST_READ_NOTIFICATION_DATE, date.time)
            apply()
        }
    }
}
