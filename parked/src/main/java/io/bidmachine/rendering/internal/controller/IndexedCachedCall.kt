/*
 * Looks up an element by key, checks it is an instance of clazz, and sets its index on the UI
 * thread through an IndexedCallTask. The index is nullable and is forwarded unchanged, so a null
 * reaches setIndex as null. Lookup or type failures are only logged, and the call returns with no
 * task posted.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.IndexHandler
import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class IndexedCachedCall(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val clazz: Class<*>,
    private val index: Int?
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
        UiUtils.onUiThread(IndexedCallTask(
            receiver = receiver,
            scope = scope,
            index = index
        ))
    }

    private class IndexedCallTask(
        private val receiver: Any,
        private val scope: CoroutineScope,
        private val index: Int?
    ) : UiTask {
        /**
         * Relies on clazz being an IndexHandler type.
         */
        override fun onRun() {
            (receiver as IndexHandler).setIndex(index)
        }
    }
}
