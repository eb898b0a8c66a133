/*
 * Makes the same configure call as ConfigureAction, with true as the first argument, but drops
 * configure's result and returns Unit.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class ConfigureAlternateAction(
    val enabled: Boolean,
    val targetTabIndex: Int,
    val scaleFactor: Float,
    val browserPackage: String,
) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.configure(true, enabled, targetTabIndex, scaleFactor, browserPackage)
    }
}
