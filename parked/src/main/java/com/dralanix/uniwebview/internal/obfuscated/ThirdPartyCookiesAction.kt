/*
 * Uses the process-wide CookieManager to set whether the holder's web view accepts third-party
 * cookies, following the stored flag.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.CookieManager

internal class ThirdPartyCookiesAction(val enabled: Boolean) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webViewHolder.webView, enabled)
    }
}
