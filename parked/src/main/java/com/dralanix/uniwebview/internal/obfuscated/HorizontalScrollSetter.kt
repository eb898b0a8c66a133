/*
 * Turns the horizontal scroll bar of a container's web view on or off.
 */
package com.dralanix.uniwebview.internal.obfuscated

class HorizontalScrollSetter(private val enabled: Boolean) : Function1<WebViewContainer, Unit> {

  override fun invoke(p0: WebViewContainer) {
    p0.webView.isHorizontalScrollBarEnabled = enabled
  }
}
