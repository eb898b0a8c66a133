/*
 * Finds an element by key, confirms it is an instance of clazz, and on the UI thread hands it the
 * given ClickAreaFactory. The lookup and the type check run in the suspend invoke, and only the
 * setter call moves to the UI thread through a ClickAreaTask. Failed lookups and type mismatches
 * are logged and end the call with nothing posted.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.iab.utils.ClickAreaFactory
import io.bidmachine.rendering.internal.ClickAreaHandler
import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class ClickAreaCachedCall(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val clazz: Class<*>,
    private val factory: ClickAreaFactory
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
        UiUtils.onUiThread(ClickAreaTask(
            receiver = receiver,
            scope = scope,
            factory = factory
        ))
    }

    private class ClickAreaTask(
        private val receiver: Any,
        private val scope: CoroutineScope,
        private val factory: ClickAreaFactory
    ) : UiTask {
        /**
         * Requires clazz to be a ClickAreaHandler type for this cast to succeed.
         */
        override fun onRun() {
            (receiver as ClickAreaHandler).setClickAreaFactory(factory)
        }
    }
}
