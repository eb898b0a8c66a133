/*
 * One shared instance that calls setEnabled(true) on whichever holder it receives.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal object SingletonEnableAction : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.setEnabled(true)
    }
}
