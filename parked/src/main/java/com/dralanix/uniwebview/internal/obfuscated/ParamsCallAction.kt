/*
 * Makes the same applyParams call as ParamsApplier, with false first, but drops the result and
 * returns Unit.
 */
package com.dralanix.uniwebview.internal.obfuscated

class ParamsCallAction(
  private val animated: Boolean,
  private val edge: Int,
  private val duration: Float,
  private val identifier: String
) : Function1<WebViewContainer, Unit> {

  override fun invoke(p0: WebViewContainer) {
    p0.applyParams(false, animated, edge, duration, identifier)
  }
}
