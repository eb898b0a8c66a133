/*
 * Extracts a nested floor price from a loosely typed parameter map as a BigDecimal.
 */
package ads.cache2

import java.math.BigDecimal

/**
 * Reads map["elvelin"]["floor_price"]. Returns null when any level is missing or not convertible.
 */
fun Map<String, Any?>?.getFloorPrice(): BigDecimal? = (this?.get("elvelin") as? Map<*, *>)?.get("floor_price")?.toDecimal()

/**
 * Floats and doubles go through toString, so 0.1 stays exactly 0.1; unparsable strings, Short,
 * Byte and other types give null.
 */
private fun Any.toDecimal(): BigDecimal? =
    when (this) {
        is BigDecimal  -> this
        is Int         -> BigDecimal.valueOf(this.toLong())
        is Long        -> BigDecimal.valueOf(this)
        is Float       -> BigDecimal(this.toString())
        is Double      -> BigDecimal(this.toString())
        is String      -> runCatching { BigDecimal(this) }.getOrNull()
        else           -> null
    }
