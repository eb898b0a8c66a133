/*
 * Sets the loadWithOverviewMode setting of the web view in the given container.
 */
package com.dralanix.uniwebview.internal.obfuscated

class OverviewModeSetter(private val enabled: Boolean) : Function1<WebViewContainer, Unit> {

  override fun invoke(p0: WebViewContainer) {
    p0.webView.settings.loadWithOverviewMode = enabled
  }
}
