/*
 * Adds, replaces or removes one header in the header map of a container's web view client. A blank
 * key only logs a critical message, and a null value removes the key.
 */
package com.dralanix.uniwebview.internal.obfuscated

class HeaderSetter(private val key: String, private val value: String?) :
  Function1<WebViewContainer, Unit> {

  override fun invoke(p0: WebViewContainer) {
    val webView = p0.webView
    if (key.isBlank()) {
      Logger.instance.log(
        LogLevel.CRITICAL,
        "Trying to set null or empty key for header field. Please check you have set correct key."
      )
    } else if (value == null) {
      webView.client.headers.remove(key)
    } else {
      webView.client.headers[key] = value
    }
  }
}
