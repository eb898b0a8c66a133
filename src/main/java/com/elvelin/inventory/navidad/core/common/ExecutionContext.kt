/*
 * Read-only lookup of named values; a missing key returns null, the same as a stored null.
 */
package com.elvelin.inventory.navidad.core.common

class ExecutionContext(contextMap: Map<String, Any?>) {
    private val values: Map<String, Any?> = contextMap

    fun getValue(field: String): Any? {
        return values[field]
    }
}
