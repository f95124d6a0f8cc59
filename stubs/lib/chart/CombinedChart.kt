/*
 * Stand-in for MPAndroidChart's CombinedChart (MPAndroidChart is not served by Maven Central): a
 * plain view that keeps what the app sets and draws its data sets (bars, lines in their colours)
 * with the x labels that the x axis's ValueFormatter gives, or the no-data text without data.
 */
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.ceil
import kotlin.math.max

class CombinedChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    val legend = Legend()
    val description = Description()
    /**
     * These two flags are kept but never read here, unlike MPAndroidChart, where they govern
     * highlighting on tap and zooming on double tap.
     */
    var isHighlightPerTapEnabled = true
    var isDoubleTapToZoomEnabled = true

    var chartData: CombinedData? = null
        private set
    var noDataText = "No chart data available."
        private set

    /** How far the x axis may be zoomed in: the data's x range over the visible minimum. */
    var maxScaleX = 1f
        private set

    fun setNoDataText(text: String) {
        noDataText = text
    }

    fun setData(data: CombinedData) {
        chartData = data
    }

    /**
     * Only records maxScaleX from the data already set; nothing here zooms, unlike MPAndroidChart,
     * which limits zooming with it.
     */
    fun setVisibleXRangeMinimum(minXRange: Float) {
        val entries = chartData?.dataSets.orEmpty().flatMap { it.entries }
        if (entries.isEmpty()) return
        maxScaleX = max(1f, (entries.maxOf { it.x } - entries.minOf { it.x }) / minXRange)
    }

    /** The x-axis labels, at most about six, with their x values. */
    fun xLabels(): List<Pair<Float, String>> {
        val xs = chartData?.dataSets.orEmpty().flatMap { set -> set.entries.map { it.x } }.distinct().sorted()
        val step = max(1, ceil(xs.size / 6.0).toInt())
        return xs.filterIndexed { i, _ -> i % step == 0 }.map { it to xAxis.getAxisLabel(it) }
    }

    /**
     * Unlike MPAndroidChart, this always shows the whole x range, with no zoom or scroll. It never
     * draws y-axis labels, the legend or the description, even when they are enabled.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = 24f
        val sets = chartData?.dataSets.orEmpty().filter { it.entries.isNotEmpty() }
        if (sets.isEmpty()) {
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(noDataText, width / 2f, height / 2f, paint)
            return
        }
        val entries = sets.flatMap { it.entries }
        val xMin = entries.minOf { it.x }
        val slots = entries.maxOf { it.x } - xMin + 1f
        val yMin = axisLeft.axisMinimum ?: entries.minOf { it.y }
        val yRange = max(entries.maxOf { it.y } - yMin, 1e-6f)
        val labelHeight = 32f
        val top = if (xAxis.position == XAxis.XAxisPosition.TOP) labelHeight else 0f
        val plotHeight = height - labelHeight
        fun px(x: Float) = (x - xMin + 0.5f) / slots * width
        fun py(y: Float) = top + plotHeight - (y - yMin) / yRange * plotHeight

        for (set in sets) {
            paint.color = set.color
            paint.strokeWidth = 3f
            if (set is BarDataSet) {
                val half = width / slots * 0.4f
                set.entries.forEach { canvas.drawRect(px(it.x) - half, py(it.y), px(it.x) + half, py(yMin), paint) }
            } else {
                set.entries.zipWithNext { a, b -> canvas.drawLine(px(a.x), py(a.y), px(b.x), py(b.y), paint) }
                if (set is LineDataSet && set.drawCircles) set.entries.forEach {
                    canvas.drawCircle(px(it.x), py(it.y), 5f, paint)
                    if (set.drawCircleHole) canvas.drawCircle(px(it.x), py(it.y), 2f, Paint().apply { color = Color.WHITE })
                }
            }
            if (set.drawValues) set.entries.forEach { canvas.drawText(it.y.toString(), px(it.x), py(it.y) - 4f, paint) }
        }

        paint.color = Color.DKGRAY
        paint.textAlign = Paint.Align.CENTER
        val labelY = if (top > 0f) labelHeight - 8f else height - 8f
        xLabels().forEach { (x, label) -> canvas.drawText(label, px(x), labelY, paint) }
    }
}
