/*
 * Normalizes the stored domain with SslConfig.normalizeDomain and, when that gives a non-null
 * name, adds it to the web view's SSL exception domains; a null result is logged as critical and
 * nothing is added.
 */
package com.dralanix.uniwebview.internal.obfuscated

internal class AddSslExceptionDomainAction(val domain: String) : (WebViewHolder) -> Unit {
    override fun invoke(webViewHolder: WebViewHolder) {
        val sslConfig = webViewHolder.webView.sslConfig
        val domainName = SslConfig.normalizeDomain(domain);
        if (domainName == null) {
            Logger2.instance.log(
                LogLevel.CRITICAL,
                "Cannot add SSL exception domain. Invalid input: '${domain}'",
            )
        } else {
            sslConfig.exceptionDomains += domainName

            // Setting hasWarnedDeprecation right after the first warning means later calls on the
            // same SslConfig add domains without repeating the deprecation notice.
            if (!sslConfig.hasWarnedDeprecation) {
                Logger2.instance.log(
                    LogLevel.CRITICAL,
                    "AddSslExceptionDomain is deprecated and no longer bypasses SSL errors. Use AddSslPinnedFingerprint instead.",
                )

                sslConfig.hasWarnedDeprecation = true
            }
        }
    }
}
