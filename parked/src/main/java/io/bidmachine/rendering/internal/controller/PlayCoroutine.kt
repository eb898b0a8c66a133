/*
 * Looks up the element by id, verifies it against the given class, and starts playback by calling
 * play on the UI thread. A lookup or type failure is logged, and the function returns early.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdNetworkPlatform
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely

fun playCoroutine(
    controller: ElementController,
    elementId: String,
    commandName: String,
    clazz: Class<*>,
) {
    val target = controller.findElement(elementId) ?: run {
        controller.logMissingElement(commandName, elementId)
        return
    }

    val playController = castSafely(clazz as Class<AdNetworkPlatform>, target) ?: run {
        controller.logWrongType(commandName, elementId, clazz.simpleName)
        return
    }

    UiUtils.onUiThread {
        playController.play()
    }
}
