/*
 * Holds a shared mutable list of names and a loaded flag that only this object can set.
 */
package com.elvelin.inventory.navidad.core.common

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

@RestrictTo(LIBRARY_GROUP)
object NameRegistry {
    var isLoaded = false
        private set
    val names = mutableListOf<String>()
}
