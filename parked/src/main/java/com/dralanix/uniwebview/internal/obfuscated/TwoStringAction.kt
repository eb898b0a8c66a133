/*
 * Passes both stored strings, in constructor order, to the web view's applyStrings call.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class TwoStringAction(val first: String, val second: String) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.webView.applyStrings(first, second)
    }
}
