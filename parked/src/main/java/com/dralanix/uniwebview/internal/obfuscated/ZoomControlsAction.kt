/*
 * Turns the web view's built-in zoom controls on or off, following the stored flag.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class ZoomControlsAction(val enabled: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.webView.settings.setBuiltInZoomControls(enabled)
    }
}
