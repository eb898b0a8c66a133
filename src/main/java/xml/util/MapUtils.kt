/*
 * Appends lists per key, creating missing keys; duplicate values are kept.
 */
package xml.util

fun <T> MutableMap<T, MutableList<String>>.mergeListsInto(
  other: Map<T, List<String>>,
) {
  other.forEach { (key, values) ->
    val existing = this.getOrPut(key) { mutableListOf() }
    existing.addAll(values)
  }
}
