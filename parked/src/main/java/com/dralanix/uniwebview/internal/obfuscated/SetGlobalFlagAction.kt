/*
 * Sets the shared GlobalFlags.flag to the stored value when invoked, without needing a holder.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class SetGlobalFlagAction(val enabled: Boolean) : (() -> Unit) {
    override fun invoke() {
        GlobalFlags.flag = enabled
    }
}
