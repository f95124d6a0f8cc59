/*
 * Formats chart x-axis labels by looking up the axis value in a list of dates. Labels show hours
 * and minutes by default, or day and month when useDays is set.
 */
package ru.galmerex.galmerex.ui.components

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChartXAxisValueFormatter(private val dates: List<Date>) : ValueFormatter() {
    /**
     * This is read on every label request, so a change affects any labels formatted afterwards.
     */
    var useDays = false

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // The axis value is truncated to a list index, so 2.7 reads dates[2]; values outside the
        // list throw.
        val index = value.toInt()
        return if (useDays) {
            formatAsDate(dates[index])
        } else {
            formatAsTime(dates[index])
        }
    }

    private fun formatAsTime(date: Date): String {
        val pattern = "HH:mm"
        // A new formatter is built on each call, so it uses the current default locale and no
        // SimpleDateFormat instance is shared.
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())

        return simpleDateFormat.format(date)
    }

    private fun formatAsDate(date: Date): String {
        val pattern = "dd.MM"
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())

        return simpleDateFormat.format(date)
    }
}
