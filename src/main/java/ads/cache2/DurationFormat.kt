/*
 * Formats nullable durations for logs, and null prints as "null".
 */
package ads.cache2

import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit

internal fun Duration?.toSecondsString(): String = this?.let { "${it.inWholeSeconds}s" } ?: "null"

/**
 * 1.5 seconds gives "1.500s"; Locale.US keeps the decimal point fixed.
 */
internal fun Duration?.toFixedSeconds(): String = this?.let { "%.3fs".format(Locale.US, it.toDouble(DurationUnit.SECONDS)) } ?: "null"
