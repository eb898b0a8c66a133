/*
 * Calls applyParams on a container with false as the first argument and the stored animation
 * values, and returns what applyParams returns.
 */
package com.dralanix.uniwebview.internal.obfuscated

class ParamsApplier(
    private val animated: Boolean,
    private val edge: Int,
    private val duration: Float,
    private val identifier: String
) : Function1<WebViewContainer, Any?> {
    override fun invoke(p0: WebViewContainer): Any? {
        return p0.applyParams(false, animated, edge, duration, identifier)
    }
}
