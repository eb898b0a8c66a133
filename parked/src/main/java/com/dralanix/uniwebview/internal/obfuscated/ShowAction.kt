/*
 * A stateless singleton that makes a container visible by calling setVisible(true).
 */
package com.dralanix.uniwebview.internal.obfuscated

object ShowAction : Function1<WebViewContainer, Unit> {
  override fun invoke(p0: WebViewContainer) {
    p0.setVisible(true)
  }
}
