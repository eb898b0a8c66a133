/*
 * Holds two map helpers: one builds a map from pairs and drops any pair with a null side; the
 * other merges two maps and combines values whose keys collide.
 */
package com.elvelin.inventory.navidad.core.common

import androidx.annotation.RestrictTo
import java.util.LinkedHashMap

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun <K : Any, V : Any> buildNonNullMap(vararg entries: Pair<K?, V?>): Map<K, V> =
  entries.mapNotNull {
    // If a key repeats, toMap keeps the last surviving pair.
    if (it.first != null && it.second != null) it.first!! to it.second!!
    else null
  }.toMap()

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun <K : Any, V : Any> Map<K, V>.mergeMaps(other: Map<K, V>, reduce: (V, V) -> V?): Map<K, V> =
  LinkedHashMap<K, V>(this.size + other.size).apply<LinkedHashMap<K, V>> {
    putAll(this@mergeMaps)
    // On a shared key, reduce gets other's value first; a null result keeps other's value, e.g.
    // {a=1} merged with {a=2} where reduce returns null gives a=2.
    other.forEach(
      action = {
        val existing = this[it.key]
        this[it.key] = existing?.let { current -> reduce(it.value, current) } ?: it.value
      },
    )
  }
