/*
 * Finds an element by key, checks it is an instance of clazz, and posts a ProgressUpdateRunnable
 * to the UI thread. That runnable is built from the receiver, scope, delay, period and factor. The
 * suspend invoke only does the lookup and the dispatch, and this class itself never waits or
 * repeats. Lookup and type failures are logged and nothing is posted.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class TimedCachedCall(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val clazz: Class<*>,
    private val delay: Long,
    private val period: Long,
    private val factor: Float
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
        UiUtils.onUiThread(
            ProgressUpdateRunnable(
                receiver = receiver,
                scope = scope,
                delay = delay,
                period = period,
                factor = factor
            )
        )
    }

}
