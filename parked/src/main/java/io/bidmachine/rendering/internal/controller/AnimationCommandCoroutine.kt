/*
 * Resolves an element by id, confirms it matches the given class, then starts an animation on it
 * from the UI thread. onFail runs when the element is missing, has the wrong type, or animate
 * throws, and onStart is passed through to animate.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.adform.AdForm
import io.bidmachine.rendering.model.animation.AnimationParams
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely

fun animationCommandCoroutine(
    controller: ElementController,
    elementId: String,
    commandName: String,
    clazz: Class<*>,
    animParams: AnimationParams,
    onStart: () -> Unit,
    onFail: () -> Unit,
) {
    val target = controller.findElement(elementId) ?: run {
        controller.logMissingElement(commandName, elementId)
        onFail()
        return
    }

    val animController = castSafely(clazz as Class<AdForm>, target) ?: run {
        controller.logWrongType(commandName, elementId, clazz.simpleName)
        onFail()
        return
    }

    UiUtils.onUiThread {
        try {
            animController.animate(false, animParams, onStart)
        } catch (e: Throwable) {
            // Report the failure, then let the original error propagate
            runCatching { onFail() }
            // runCatching stops an exception thrown by onFail from replacing the animation's own
            // error.
            throw e
        }
    }
}
