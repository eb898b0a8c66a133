package ads.pricing

import java.math.BigDecimal

/** Moves the decimal point three places to the right (multiplies by 1000). */
fun BigDecimal.scaleUp(): BigDecimal = movePointRight(3)

/** Formats a list of prices as a bracketed, comma-separated list of plain strings (for diagnostics). */
fun Iterable<BigDecimal>.formatList(): String = joinToString(prefix = "[", postfix = "]") { it.toPlainString() }

/** A price as text, or `"null"` when absent — handy when logging values that may not be set yet. */
fun BigDecimal?.toPlainOrNull(): String = this?.toPlainString() ?: "null"
