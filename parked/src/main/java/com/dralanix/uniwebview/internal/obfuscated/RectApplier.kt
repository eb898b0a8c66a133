/*
 * Moves and resizes a container by passing the stored x, y, width and height to setFrame.
 */
package com.dralanix.uniwebview.internal.obfuscated

class RectApplier(
  private val x: Int,
  private val y: Int,
  private val width: Int,
  private val height: Int
) : Function1<WebViewContainer, Unit> {

  override fun invoke(p0: WebViewContainer) {
    p0.setFrame(x, y, width, height)
  }
}
