/*
 * Passes the two stored integers and the flag, in constructor order, to the web view's
 * applySettingsPair on each invocation.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class WebViewSettingsPairAction(
    val firstValue: Int,
    val secondValue: Int,
    val flag: Boolean,
) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.webView.applySettingsPair(firstValue, secondValue, flag)
    }
}
