/*
 * Builds maps that skip null entries and merges two maps with a combining function.
 */
package com.elvelin.inventory.navidad.core.common

fun <K, V> mapOfNonNull(vararg pairs: Pair<K?, V?>): Map<K, V> {
    // Pairs with a null key or value are dropped, and on duplicate keys the last pair wins.
    return pairs.mapNotNull { (key, value) -> key?.let { k -> value?.let { v -> k to v } } }
        .toMap()
}

fun <K, V> Map<K, V>.mergeMaps(other: Map<K, V>, reduce: (mine: V, theirs: V) -> V?): Map<K, V> {
    return LinkedHashMap<K, V>(this.size + other.size).apply {
        putAll(this@mergeMaps)
        other.forEach { (key, theirValue) ->
            val myValue = get(key)
            put(
                key,
                when (myValue) {
                    null -> theirValue
                    else -> reduce(theirValue, myValue) ?: theirValue
                }
            )
        }
    }
}
