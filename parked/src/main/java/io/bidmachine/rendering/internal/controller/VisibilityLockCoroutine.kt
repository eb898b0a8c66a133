/*
 * Finds an element by id, checks it against the given class, and applies the visibility lock flag
 * to it on the UI thread. Missing elements and wrong types are logged, and the call then returns
 * without scheduling anything.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.rendering.utils.VisibilityChanger
import io.bidmachine.util.castSafely

fun visibilityLockCoroutine(
    controller: ElementController,
    elementId: String,
    commandName: String,
    clazz: Class<*>,
    visibilityLock: Boolean,
) {
    val target = controller.findElement(elementId) ?: run {
        controller.logMissingElement(commandName, elementId)
        return
    }

    val lockController = castSafely(clazz as Class<VisibilityChanger>, target) ?: run {
        controller.logWrongType(commandName, elementId, clazz.simpleName)
        return
    }

    UiUtils.onUiThread {
        lockController.lockVisibility(visibilityLock)
    }
}
