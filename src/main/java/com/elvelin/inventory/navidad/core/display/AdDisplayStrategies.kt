/*
 * Lists the supported ad display strategies. fromName compares against the constant name, ignoring
 * case, so "best_rank" resolves but "best-rank" gives null.
 */
package com.elvelin.inventory.navidad.core.display

import androidx.annotation.Keep

@Keep
enum class AdDisplayStrategies(val id: String) {
    BEST_RANK("best-rank");

    companion object {
        fun fromName(value: String): AdDisplayStrategies? {
            return AdDisplayStrategies.entries.firstOrNull {
                it.name.equals(
                    value,
                    ignoreCase = true
                )
            }
        }
    }
}
