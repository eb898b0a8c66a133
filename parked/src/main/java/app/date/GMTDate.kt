/*
 * Holds one instant as separate calendar fields plus its millisecond timestamp, serialized under a
 * fixed type name. Ordering uses only the timestamp, while equality and hashing compare every
 * field. Two dates with equal timestamps therefore compare as 0 but are equal only if all their
 * fields match too.
 */
package app.date

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName fixes the serialized type name, whatever this class's own package is.
 */
@Serializable
@SerialName("io.ktor.util.date.GMTDate")
internal class GMTDate(
    private val seconds: Int,
    private val minutes: Int,
    private val hours: Int,
    private val dayOfWeek: WeekDay,
    private val dayOfMonth: Int,
    private val dayOfYear: Int,
    private val month: Month,
    private val year: Int,
    private val timestamp: Long,
) : Comparable<GMTDate> {
    /**
     * Only the timestamp decides order, so the calendar fields play no part in sorting.
     */
    override fun compareTo(other: GMTDate): Int {
        return timestamp.compareTo(other.timestamp)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GMTDate) return false

        if (seconds != other.seconds) return false
        if (minutes != other.minutes) return false
        if (hours != other.hours) return false
        if (dayOfWeek != other.dayOfWeek) return false
        if (dayOfMonth != other.dayOfMonth) return false
        if (dayOfYear != other.dayOfYear) return false
        if (month != other.month) return false
        if (year != other.year) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    /**
     * Combines the same fields that equals checks, each step multiplying by 31, which keeps equal
     * dates hashing alike.
     */
    override fun hashCode(): Int {
        var result = seconds
        result = 31 * result + minutes
        result = 31 * result + hours
        result = 31 * result + dayOfWeek.hashCode()
        result = 31 * result + dayOfMonth
        result = 31 * result + dayOfYear
        result = 31 * result + month.hashCode()
        result = 31 * result + year
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return "GMTDate(seconds=$seconds, minutes=$minutes, hours=$hours, dayOfWeek=$dayOfWeek, dayOfMonth=$dayOfMonth, dayOfYear=$dayOfYear, month=$month, year=$year, timestamp=$timestamp)"
    }

    companion object {
        /**
         * The date for millisecond 0, built once when the companion initializes.
         */
        private val EPOCH = fromMillis(0L)
    }
}
