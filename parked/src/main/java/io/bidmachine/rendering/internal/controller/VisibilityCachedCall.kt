/*
 * Looks up an element by key, confirms it is an instance of clazz, and unlocks its visibility on
 * the UI thread through a VisibilityTask. The call carries nothing beyond the key and the type, so
 * repeated invokes repeat the same unlock. Missing or mistyped elements are logged, and the call
 * returns without posting.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.rendering.utils.VisibilityChanger
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class VisibilityCachedCall(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val clazz: Class<*>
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
        UiUtils.onUiThread(VisibilityTask(
            receiver = receiver,
            scope = scope
        ))
    }

    private class VisibilityTask(
        private val receiver: Any,
        private val scope: CoroutineScope
    ) : UiTask {
        /**
         * The receiver must also be a VisibilityChanger for this cast to succeed.
         */
        override fun onRun() {
            (receiver as VisibilityChanger).unlockVisibility()
        }
    }
}
