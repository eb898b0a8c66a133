/*
 * These helpers lock on the list itself, so callers that share a list stay consistent.
 */
package felis.support

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun <T> addUnique(list: MutableList<T>, item: T, onlyUniqueValues: Boolean = true) = synchronized(list) {
    if (!onlyUniqueValues || !list.contains(item))
        list.add(item)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun <T> forEachSafe(list: List<T>, call: (T) -> Unit) {
    // Iterating a snapshot runs call outside the lock and lets it change the list without breaking
    // the loop.
    val listCopy = synchronized(list) {
        ArrayList(list)
    }
    for (value in listCopy)
        call(value)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun <T> removeSafe(list: MutableList<T>, item: T) {
    synchronized(list) {
        list.remove(item)
    }
}
