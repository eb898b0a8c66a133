package app.util

import kotlin.math.ceil

/**
 * Rounds up to the next whole number, so 2.1 gives 3 and 2.0 gives 2.
 */
internal fun Float.roundUpToInt(): Int = ceil(this).toInt()
