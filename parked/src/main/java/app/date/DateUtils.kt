/*
 * Turns epoch milliseconds into a GMTDate by reading calendar fields from a GMT, root-locale
 * Calendar. fromMillis builds that calendar and passes it to toGmtDate, which reads each field and
 * maps the weekday and month indexes to enums.
 */
package app.date

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val gmtZone: TimeZone = TimeZone.getTimeZone("GMT")

internal fun Calendar.toGmtDate(millis: Long?): GMTDate {
    // A null millis keeps the time the calendar already holds, so fromMillis() with no argument
    // yields the current moment.
    if (millis != null) {
        timeInMillis = millis
    }
    // Zone and DST offsets are both zero for the GMT calendar from fromMillis, so timestamp then
    // equals the input millis.
    val timestamp = timeInMillis + this[Calendar.ZONE_OFFSET] + this[Calendar.DST_OFFSET]
    val seconds = this[Calendar.SECOND]
    val minutes = this[Calendar.MINUTE]
    val hours = this[Calendar.HOUR_OF_DAY]
    // Calendar counts days from Sunday = 1, WeekDay starts at Monday = 0
    val dayOfWeek = WeekDay.fromIndex((this[Calendar.DAY_OF_WEEK] + 5) % 7)
    val dayOfMonth = this[Calendar.DAY_OF_MONTH]
    val dayOfYear = this[Calendar.DAY_OF_YEAR]
    // Calendar.MONTH is zero-based (January is 0), and that value goes straight to
    // Month.fromIndex.
    val month = Month.fromIndex(this[Calendar.MONTH])
    val year = this[Calendar.YEAR]

    return GMTDate(
        seconds, minutes, hours, dayOfWeek, dayOfMonth, dayOfYear, month, year,
        timestamp
    )
}

internal fun fromMillis(timeMillis: Long? = null): GMTDate = Calendar.getInstance(gmtZone, Locale.ROOT).toGmtDate(timeMillis)
