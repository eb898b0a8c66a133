/*
 * Forwards its four stored settings to the holder's configure call, with true as the first
 * argument, and returns whatever configure returns.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class ConfigureAction(
    val enabled: Boolean,
    val targetTabIndex: Int,
    val scaleFactor: Float,
    val browserPackage: String,
) : (WebViewHolder) -> Any? {
    override fun invoke(webViewHolder: WebViewHolder): Any? {
        return webViewHolder.configure(true, enabled, targetTabIndex, scaleFactor, browserPackage)
    }
}
