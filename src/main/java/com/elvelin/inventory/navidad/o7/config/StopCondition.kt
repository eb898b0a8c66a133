/*
 * Lists three stop conditions. findByName ignores case, so "storage_full" finds STORAGE_FULL, and
 * unknown text yields null.
 */
package com.elvelin.inventory.navidad.o7.config

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
@Keep
enum class StopCondition {
    FINITE_ITERATION,
    IBA_FILTER,
    STORAGE_FULL,
    ;

    companion object {
        fun findByName(value: String): StopCondition? =
            entries.find { it.name.equals(value, ignoreCase = true) }
    }
}
