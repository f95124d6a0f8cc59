/*
 * Maps pollution values to colour resources. A city takes the colour of the largest
 * highest-pollution value among its observatories. getColorForPdk bands a single value into five
 * colours, and the Ss variant uses three, for example 0.8 gives pdk1, 7 gives pdk3 and 12 gives
 * pdk4.
 */
package ru.galmerex.galmerex.helpers

import android.content.Context

import androidx.core.content.ContextCompat

import ru.galmerex.galmerex.Api.City
import ru.galmerex.galmerex.R

object PdkColorHelper {
    fun getColorForCity(city: City, context: Context): Int {
        var biggestPdkValue: Double? = null

        city.observatories.forEach { post ->
            if (compareValues(post.highestPollution?.pdk, biggestPdkValue) == 1) {
                biggestPdkValue = post.highestPollution?.pdk
            }
        }

        return getColorForPdk(biggestPdkValue, context)
    }

    fun getColorForPdkSs(pdk: Double?, context: Context): Int {
        return when {
            pdk == null -> ContextCompat.getColor(context, R.color.pdk0)
            pdk <= 1.0 -> ContextCompat.getColor(context, R.color.pdk1)
            else -> ContextCompat.getColor(context, R.color.pdk4)
        }
    }

    fun getColorForPdk(pdk: Double?, context: Context): Int {
        return when {
            pdk == null -> ContextCompat.getColor(context, R.color.pdk0)
            pdk <= 1.0 -> ContextCompat.getColor(context, R.color.pdk1)
            pdk <= 5.0 -> ContextCompat.getColor(context, R.color.pdk2)
            pdk <= 10.0 -> ContextCompat.getColor(context, R.color.pdk3)
            else -> ContextCompat.getColor(context, R.color.pdk4)
        }
    }
}
