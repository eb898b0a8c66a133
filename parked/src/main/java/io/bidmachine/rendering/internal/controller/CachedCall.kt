/*
 * Resolves an element by key, checks it against clazz, and posts a task that starts playback on
 * the UI thread. A missing element or a type mismatch is only logged, and the call then returns
 * without posting anything and without any callback.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Playable
import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class CachedCall(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val clazz: Class<*>,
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
        UiUtils.onUiThread(CachedCallTask(
            receiver = receiver,
            scope = scope,
        ))
    }

    private class CachedCallTask(
        private val receiver: Any,
        private val scope: CoroutineScope,
    ) : UiTask {
        /**
         * Precondition: clazz must be a Playable type, since the receiver that passed the clazz
         * check is cast to Playable here.
         */
        override fun onRun() {
            (receiver as Playable).play()
        }
    }
}
