/*
 * Resolves an element by key, checks it against clazz, and forwards the stored string to its
 * command handler on the UI thread. The string is fixed at construction, so every invoke sends the
 * same command again. Missing or mistyped elements are logged, and the call ends without posting a
 * StringCallTask.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.CommandHandler
import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class StringCachedCall(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val clazz: Class<*>,
    private val value: String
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
        UiUtils.onUiThread(StringCallTask(
            receiver = receiver,
            scope = scope,
            value = value
        ))
    }

    private class StringCallTask(
        private val receiver: Any,
        private val scope: CoroutineScope,
        private val value: String
    ) : UiTask {
        /**
         * Requires clazz to be a CommandHandler type for this cast.
         */
        override fun onRun() {
            (receiver as CommandHandler).handleCommand(value)
        }
    }
}
