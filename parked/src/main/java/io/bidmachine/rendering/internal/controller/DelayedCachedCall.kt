/*
 * Locates an element by key, checks its type against clazz, and seeks it on the UI thread. The
 * delay value is passed straight to seekTo as the target position, so this class never waits
 * before acting. A missing or mistyped element is logged and nothing is posted.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.SeekablePlayer
import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class DelayedCachedCall(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val clazz: Class<*>,
    private val delay: Long,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val element = elementController.findElement(key) ?: run {
            elementController.logMissing(tag, key)
            return
        }
        val receiver = castSafely(clazz, element) ?: run {
            elementController.logWrongType(tag, key, clazz.simpleName)
            return
        }
        UiUtils.onUiThread(DelayedCallTask(
            receiver = receiver,
            scope = scope,
            delay = delay,
        ))
    }

    private class DelayedCallTask(
        private val receiver: Any,
        private val scope: CoroutineScope,
        private val delay: Long,
    ) : UiTask {
        /**
         * The receiver must also implement SeekablePlayer for this cast to hold.
         */
        override fun onRun() {
            (receiver as SeekablePlayer).seekTo(delay)
        }
    }
}
