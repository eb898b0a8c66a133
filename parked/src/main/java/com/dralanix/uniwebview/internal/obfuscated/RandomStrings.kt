/*
 * Builds an 8-character string from 62 ASCII letters and digits, each character picked
 * independently by random().
 */
package com.dralanix.uniwebview.internal.obfuscated

internal object RandomStrings {
    @JvmStatic
    fun kotlin.jvm.internal.s0_2.randomString(): String {
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..8)
            .map { allowedChars.random() }
            .joinToString("")
    }
}
