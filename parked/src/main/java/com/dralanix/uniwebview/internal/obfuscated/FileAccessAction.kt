/*
 * Turns file access on or off in the holder web view's settings, following the stored flag.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class FileAccessAction(val enabled: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.webView.settings.setAllowFileAccess(enabled)
    }
}
