/*
 * Lists the weekdays Monday first, each with a three-letter abbreviation.
 */
package app.date

import kotlinx.serialization.SerialName

@SerialName("io.ktor.util.date.WeekDay")
internal enum class WeekDay(private val abbreviation: String) {
    MONDAY("Mon"),
    TUESDAY("Tue"),
    WEDNESDAY("Wed"),
    THURSDAY("Thu"),
    FRIDAY("Fri"),
    SATURDAY("Sat"),
    SUNDAY("Sun");

    companion object {
        /**
         * Index 0 is MONDAY and 6 is SUNDAY; indexes outside 0 to 6 throw.
         */
        fun fromIndex(index: Int): WeekDay {
            return WeekDay.entries[index]
        }
    }
}
