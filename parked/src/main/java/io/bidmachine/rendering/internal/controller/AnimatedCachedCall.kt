/*
 * Looks up an ad element by key, checks it is an instance of the given AdForm type, and then runs
 * its animation on the UI thread with the supplied parameters. The suspend invoke does the lookup
 * and the type check, then hands an AnimationTask to UiUtils.onUiThread, and that task calls
 * animate and passes success along. The failure callback runs when the element is missing, has the
 * wrong type, or animate throws.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.UiTask
import io.bidmachine.rendering.internal.adform.AdForm
import io.bidmachine.rendering.model.animation.AnimationParams
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely
import kotlinx.coroutines.CoroutineScope

class AnimatedCachedCall<T : AdForm>(
    private val elementController: ElementController,
    private val key: String,
    private val tag: String,
    private val failure: () -> Unit,
    private val clazz: Class<T>,
    private val params: AnimationParams,
    private val success: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    /**
     * Both early exits log through elementController before calling failure, so each rejected call
     * is reported once and no task is posted.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val element = elementController.findElement(key) ?: run {
            elementController.logMissing(tag, key)
            failure()
            return
        }
        val receiver = castSafely(clazz, element) ?: run {
            elementController.logWrongType(tag, key, clazz.simpleName)
            failure()
            return
        }
        UiUtils.onUiThread(
            AnimationTask(
                receiver = receiver,
                scope = scope,
                failure = failure,
                params = params,
                success = success
            )
        )
    }

    private class AnimationTask<T : AdForm>(
        private val receiver: T,
        private val scope: CoroutineScope,
        private val failure: () -> Unit,
        private val params: AnimationParams,
        private val success: () -> Unit,
    ) : UiTask {

        override fun onRun() {
            try {
                receiver.animate(true, params, success)
            } catch (e: Throwable) {
                // Report the failure without letting its own errors hide the original one
                runCatching(failure)
                throw e
            }
        }
    }
}
