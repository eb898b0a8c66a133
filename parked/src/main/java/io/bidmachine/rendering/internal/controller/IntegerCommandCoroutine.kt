/*
 * Finds an element by id, checks it against the given class, and passes the index, which may be
 * null, to its setIndex on the UI thread. A missing element or a wrong type is logged, and the
 * call returns without scheduling anything.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.IndexHandler
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.castSafely

fun integerCommandCoroutine(
    controller: ElementController,
    elementId: String,
    commandName: String,
    clazz: Class<*>,
    index: Int?,
) {
    val target = controller.findElement(elementId) ?: run {
        controller.logMissingElement(commandName, elementId)
        return
    }

    val indexController = castSafely(clazz as Class<IndexHandler>, target) ?: run {
        controller.logWrongType(commandName, elementId, clazz.simpleName)
        return
    }

    UiUtils.onUiThread {
        indexController.setIndex(index)
    }
}
