/*
 * Adds the stored domain to the holder web view's domain settings each time it is invoked.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class AddDomainAction(val domain: String) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        webViewHolder.webView.domainSettings.domains += domain
    }
}
