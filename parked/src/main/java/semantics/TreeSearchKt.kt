package semantics

import k1.k_2
import k1.p_2
import semantics.f_2
import semantics.m_2
import semantics.r_2

/**
 * Depth-first, pre-order search for the first node in the subtree of [node]
 * (including [node] itself) that matches [predicate]. Returns `null` if no
 * node matches.
 */
internal fun findFirst(
    node: k_2,
    predicate: (k_2) -> Boolean,
): k_2? = if (predicate(node)) node
    else node.Q().firstNotNullOfOrNull { findFirst(it, predicate) }

/**
 * Adds to [list] the entries found below [node], in sorted child order: each
 * child that passes [k_2.C0] contributes its own [r_2.j] entry or, if it has
 * none, the entries found below it. Returns [list].
 */
internal fun collectSortedByBounds(
    node: k_2,
    list: MutableList<m_2> = mutableListOf(),
): List<m_2> {
    // A node that fails C0 contributes nothing, and its children are not visited either.
    if (!node.C0()) {
        return list
    }
    val holders = ArrayList<f_2>()
    node.Q().forEach { child ->
        if (child.C0()) {
            holders.add(f_2(node, child))
        }
    }
    // The order of the sorted holders sets the order in which entries are appended to list.
    val sortedChildren = sortWithFallback(holders).map { it.c() }
    sortedChildren.forEach { child ->
        val entry = r_2.j(child)
        // A child with its own entry is not descended into.
        if (entry != null) {
            list.add(entry)
        } else {
            // The recursion appends to the same list, so entries below come out in place, between
            // their siblings' entries.
            collectSortedByBounds(child, list)
        }
    }
    return list
}

/**
 * Sorts [holders] with the `Stripe` comparison strategy, falling back to the
 * `Location` strategy when the first sort is rejected.
 */
private fun sortWithFallback(holders: List<f_2>): List<f_2> =
    try {
        // The strategy is set on the shared f_2.e before sorting. Each attempt sorts a fresh copy
        // of holders, so a partly sorted list from the failed attempt is never used.
        f_2.e.a(f_2.b_2.Stripe)
        holders.toMutableList().apply { sort() }
    } catch (e: IllegalArgumentException) {
        // The JDK sort throws IllegalArgumentException when comparisons are inconsistent.
        f_2.e.a(f_2.b_2.Location)
        holders.toMutableList().apply { sort() }
    }

/**
 * Returns the [p_2] for [node]: the one held by [r_2.i] or, failing that,
 * [r_2.j]; otherwise the node's own [k_2.V].
 */
internal fun resolveBounds(node: k_2): p_2 {
    // An i result takes precedence over j.
    val idBounds = r_2.i(node)
        ?: r_2.j(node)
    return idBounds?.b() ?: node.V()
}
