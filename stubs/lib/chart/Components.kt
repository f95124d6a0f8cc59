/*
 * Stand-in for MPAndroidChart's chart components and value formatter (MPAndroidChart is not
 * served by Maven Central): they keep what the app sets for CombinedChart's stand-in to draw.
 */
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

class Legend : ComponentBase()

class Description : ComponentBase()

open class AxisBase : ComponentBase() {
    /** Null lets the data decide where the axis starts. */
    var axisMinimum: Float? = null

    private var valueFormatter: ValueFormatter = ValueFormatter()

    fun setValueFormatter(formatter: ValueFormatter) {
        valueFormatter = formatter
    }

    fun getAxisLabel(value: Float): String = valueFormatter.getAxisLabel(value, this)
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    var position = XAxisPosition.TOP

    enum class XAxisPosition { TOP, BOTTOM }
}
