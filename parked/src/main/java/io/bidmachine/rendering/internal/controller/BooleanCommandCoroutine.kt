/*
 * Finds an element by id, checks it against the given class, and forwards the boolean to its
 * handleBoolean on the UI thread. Lookup and type failures are only logged, and no callback
 * reports them to the caller.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElementListener
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely

fun booleanCommandCoroutine(
    controller: ElementController,
    elementId: String,
    commandName: String,
    clazz: Class<*>,
    enabled: Boolean,
) {
    val target = controller.findElement(elementId) ?: run {
        controller.logMissingElement(commandName, elementId)
        return
    }

    val booleanController = castSafely(clazz as Class<AdElementListener>, target) ?: run {
        controller.logWrongType(commandName, elementId, clazz.simpleName)
        return
    }

    UiUtils.onUiThread {
        booleanController.handleBoolean(enabled)
    }
}
