@file:JvmName("SharedPrefsHelperKt")

package ru.galmerex.galmerex.helpers

/**
 * Every read and write uses these names; renaming any of them loses stored values.
 */
const val SHARED_PREFS_NAME = "GalmerexPrefs"

const val FAVORITE_CITY_KEY = "FavoriteCityId"
const val LAST_READ_NOTIFICATION_DATE = "LastReadNotificationDate"
