/*
 * Wraps an EventCallback as a plain function that reports a layout change when invoked.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.event.EventCallback

internal class LayoutChangedRef(
    private val receiver: EventCallback,
) : () -> Unit {

    override fun invoke() = receiver.onLayoutChanged()
}
