/*
 * Turns a wind bearing in degrees into a compass-point label. It goes through StringsHelper, so a
 * cached API text is used before the bundled resource.
 */
package ru.galmerex.galmerex.helpers

import android.content.Context

import ru.galmerex.galmerex.R

object WindDirectionToText {
    fun convert(direction: Double, context: Context): String {
        // Each branch covers a 45° sector centred on its compass point; for example, 100° falls in
        // (67.5, 112.5] and reads east. Values above 337.5 wrap back to north, and negative values
        // also read north.
        return when {
            direction <= 22.5 -> StringsHelper.getString("wind_direction_n", context, R.string.wind_direction_n)
            direction <= 67.5 -> StringsHelper.getString("wind_direction_ne", context, R.string.wind_direction_ne)
            direction <= 112.5 -> StringsHelper.getString("wind_direction_e", context, R.string.wind_direction_e)
            direction <= 157.5 -> StringsHelper.getString("wind_direction_se", context, R.string.wind_direction_se)
            direction <= 202.5 -> StringsHelper.getString("wind_direction_s", context, R.string.wind_direction_s)
            direction <= 247.5 -> StringsHelper.getString("wind_direction_sw", context, R.string.wind_direction_sw)
            direction <= 292.5 -> StringsHelper.getString("wind_direction_w", context, R.string.wind_direction_w)
            direction <= 337.5 -> StringsHelper.getString("wind_direction_nw", context, R.string.wind_direction_nw)
            else -> StringsHelper.getString("wind_direction_n", context, R.string.wind_direction_n)
        }
    }
}
