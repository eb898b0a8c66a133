package app.cacher

import androidx.annotation.RestrictTo
import java.math.BigDecimal

/**
 * Client-provided floor price read from the nested `floor_price` entry of the selector context extras.
 * Numeric values and numeric strings are accepted; anything else yields null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun extractFloorPrice(map: Map<String, Any>?): BigDecimal? = map?.get("elvelin")
    ?.let { it as? Map<*, *> }
    ?.get("floor_price")
    ?.toBigDecimal()

/**
 * Float and Double go through toString, so 0.1f yields 0.1, not its binary expansion. Other number
 * types and unparsable strings yield null.
 */
private fun Any.toBigDecimal(): BigDecimal? = when (this) {
    is BigDecimal -> this
    is Int -> BigDecimal.valueOf(toLong())
    is Long -> BigDecimal.valueOf(this)
    is Float -> BigDecimal(toString())
    is Double -> BigDecimal(toString())
    is String -> runCatching { BigDecimal(this) }.getOrNull()
    else -> null
}
