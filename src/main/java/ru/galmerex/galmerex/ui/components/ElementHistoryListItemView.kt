/*
 * Shows one element's measurement history as a chart row. Each setViewModel call fills the title
 * and unit, parses every item's capture time into a date list, and builds a CombinedData from a
 * bar or line series plus an optional flat pdk line. It then configures the chart, sets the data
 * and redraws it. X values are item indices, so dates, series entries and pdk entries line up by
 * index, and the axis formatter is given the dates in that same order.
 */
package ru.galmerex.galmerex.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import ru.galmerex.galmerex.Api.HistoryElement
import ru.galmerex.galmerex.R

class ElementHistoryListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {

    /**
     * Bound once in init from the inflated layout.
     */
    var elementTitle: TextView
    var elementUnit: TextView
    var elementChart: CombinedChart
    var chartBottomText: TextView

    init {
        // Attaching to this view makes the layout's views its children, so the findViewById calls
        // below can find them and must come after it.
        LayoutInflater.from(context).inflate(R.layout.element_history_list_item, this, true)
        elementTitle = findViewById(R.id.elementTitle)
        chartBottomText = findViewById(R.id.chartBottomText)
        elementUnit = findViewById(R.id.elementUnit)
        elementChart = findViewById(R.id.elementChart)
        elementChart.setNoDataText("Нет данных для отображения")
    }

    /**
     * Rebinds the whole row. An interval of 0 picks the time caption for the x axis and any other
     * value picks the days caption; the same test later switches the formatter to days.
     */
    fun setViewModel(element: HistoryElement, interval: Int) {
        elementTitle.setText(element.element)
        elementUnit.setText(element.unit)

        // задаём заголовок оси x

        if (interval == 0)
            chartBottomText.setText(context.getString(R.string.chart_bottom_time))
        else
            chartBottomText.setText(context.getString(R.string.chart_bottom_days))


        // разбираем даты
        val dates: MutableList<Date> = mutableListOf()
        @SuppressLint("SimpleDateFormat")
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // Adds one date per item, in item order. A captured_at that does not match the pattern
        // makes parse throw ParseException, and the bind stops there.
        for (i in 0 until element.items.count()) {
            val item = element.items[i]
            val date = dateFormatter.parse(item.captured_at)
            dates.add(date)
        }

        val combinedData = CombinedData()
        // Type 0 gets bars with the left axis pinned to start at 0, and type 1 gets a line; for
        // any other type only the pdk line, if present, is drawn.
        if (element.type == 0) {
            combinedData.setData(BarData(buildBarDataSet(element)))
            elementChart.axisLeft.axisMinimum = 0f
        } else if (element.type == 1)
            combinedData.setData(LineData(buildLineDataSet(element)))
        elementChart.legend.isEnabled = false
        elementChart.axisRight.isEnabled = false
        elementChart.xAxis.position = XAxis.XAxisPosition.BOTTOM

        val valueFormatter = ChartXAxisValueFormatter(dates)
        valueFormatter.useDays = interval != 0
        elementChart.xAxis.setValueFormatter(valueFormatter)
        elementChart.description.isEnabled = false

        // Add PDK line
        element.pdk?.let { pdk ->
            fun buildEntries(pdk: Double): List<Entry> {
                // One point per date at the same height: 3 items and a pdk of 0.5 give (0, 0.5),
                // (1, 0.5), (2, 0.5), a flat line across the whole series.
                val entries = ArrayList<Entry>(dates.size)
                for (i in 0 until dates.size) {
                    val entry = Entry(i.toFloat(), pdk.toFloat())
                    entries.add(entry)
                }
                return entries
            }
            val dataset = LineDataSet(buildEntries(pdk), "ПДК")
            dataset.setDrawCircles(false)
            dataset.setDrawCircleHole(false)
            dataset.setDrawValues(false)
            dataset.isHighlightEnabled = false
            dataset.color = ContextCompat.getColor(context, R.color.pdk4)
            // Joins the element's own line, if any, so that its measured series stays.
            combinedData.setData(LineData(*combinedData.lineData?.dataSets.orEmpty().toTypedArray(), dataset))
        }

        elementChart.setData(combinedData)

        // Stops zooming in below 10 index units; it comes after setData because the scale is
        // computed from the x axis range of the data just set.
        elementChart.setVisibleXRangeMinimum(10f)
    // no highlighting on tap
        elementChart.isHighlightPerTapEnabled = false
    // no zoom on double tap
        elementChart.isDoubleTapToZoomEnabled = false

        elementChart.invalidate()

    }

    /**
     * One bar per item at x = index and y = value, without value labels or tap highlighting.
     */
    private fun buildBarDataSet(element: HistoryElement): BarDataSet? {

        fun buildEntries(element: HistoryElement): List<BarEntry> {
            val entries = ArrayList<BarEntry>()
            for (i in 0 until element.items.count()) {
                val item = element.items[i]
                entries.add(BarEntry(i.toFloat(), item.value.toFloat()))
            }
            return entries
        }
        val dataset = BarDataSet(buildEntries(element), element.element)
        dataset.setDrawValues(false)
        dataset.isHighlightEnabled = false
        dataset.color = ContextCompat.getColor(context, R.color.pdk1)
        return dataset
    }

    /**
     * Same points as the bar set, drawn as a plain line without circles, value labels or
     * highlighting.
     */
    private fun buildLineDataSet(element: HistoryElement): LineDataSet? {

        fun buildEntries(element: HistoryElement): List<Entry> {
            val entries = ArrayList<Entry>()
            for (i in 0 until element.items.count()) {
                val item = element.items[i]
                entries.add(BarEntry(i.toFloat(), item.value.toFloat()))
            }
            return entries
        }
        val dataset = LineDataSet(buildEntries(element), element.element)
        dataset.isHighlightEnabled = false
        dataset.setDrawCircles(false)
        dataset.setDrawCircleHole(false)
        dataset.setDrawValues(false)
        dataset.color = ContextCompat.getColor(context, R.color.pdk1)
        return dataset
    }

}
