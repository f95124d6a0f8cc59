/*
 * Stand-in for MPAndroidChart's chart data (MPAndroidChart is not served by Maven Central): the
 * entries, data sets and their drawing options that CombinedChart's stand-in draws.
 */
package com.github.mikephil.charting.data

import android.graphics.Color

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

open class DataSet<T : Entry>(val entries: List<T>, val label: String) {
    var color = Color.BLUE
    var isHighlightEnabled = true
    var drawValues = true
        private set

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label)

class LineDataSet(entries: List<Entry>, label: String) : DataSet<Entry>(entries, label) {
    var drawCircles = true
        private set
    var drawCircleHole = true
        private set

    fun setDrawCircles(enabled: Boolean) {
        drawCircles = enabled
    }

    fun setDrawCircleHole(enabled: Boolean) {
        drawCircleHole = enabled
    }
}

open class ChartData<T : DataSet<*>>(sets: Array<out T?>) {
    val dataSets: List<T> = sets.filterNotNull()
}

class BarData(vararg sets: BarDataSet?) : ChartData<BarDataSet>(sets)

class LineData(vararg sets: LineDataSet?) : ChartData<LineDataSet>(sets)

/** Holds one data object of each kind: setting one replaces the earlier one of its kind. */
class CombinedData {
    var barData: BarData? = null
        private set
    var lineData: LineData? = null
        private set

    val dataSets: List<DataSet<*>>
        get() = barData?.dataSets.orEmpty() + lineData?.dataSets.orEmpty()

    fun setData(data: BarData) {
        barData = data
    }

    fun setData(data: LineData) {
        lineData = data
    }
}
