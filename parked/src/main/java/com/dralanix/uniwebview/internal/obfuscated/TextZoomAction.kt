/*
 * Passes the stored float unchanged to the holder's setTextZoom each time it runs.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class TextZoomAction(val value: Float) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.setTextZoom(value)
    }
}
