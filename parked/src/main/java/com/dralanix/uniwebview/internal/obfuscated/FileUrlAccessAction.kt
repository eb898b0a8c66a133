/*
 * Sets whether JavaScript in file URLs may read other file URLs in the holder's web view.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class FileUrlAccessAction(val enabled: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.webView.settings.setAllowFileAccessFromFileURLs(enabled)
    }
}
