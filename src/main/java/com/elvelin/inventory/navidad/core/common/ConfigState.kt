/*
 * Process-wide singleton exposing an enabled flag writable only inside it, plus a string list.
 */
package com.elvelin.inventory.navidad.core.common

object ConfigState {
    var isEnabled: Boolean = false
        private set
    val items: List<String> = ArrayList()
}
