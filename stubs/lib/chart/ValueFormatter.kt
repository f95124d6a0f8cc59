/*
 * Stand-in for MPAndroidChart's ValueFormatter (MPAndroidChart is not served by Maven Central):
 * turns an axis value into its label; subclasses give their own.
 */
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

open class ValueFormatter {
    open fun getAxisLabel(value: Float, axis: AxisBase?): String = value.toString()
}
