package ru.galmerex.galmerex.helpers

object DateHelper {
    /**
     * Cuts or pads the fraction of a second to the three digits that SSS reads as milliseconds, so
     * "12:30:00.50000000" becomes "12:30:00.500". Text without a fraction is left as it is.
     */
    fun withMillis(date: String): String {
        return date.replace(Regex("\\.(\\d{1,3})\\d*")) { "." + it.groupValues[1].padEnd(3, '0') }
    }
}
