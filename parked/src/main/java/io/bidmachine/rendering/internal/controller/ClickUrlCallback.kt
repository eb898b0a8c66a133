/*
 * Handles the outcome of processing a click URL. On success it launches a coroutine that finds the
 * element, checks that it is an AdElementListener, and passes it the resolved system component and
 * click data on the UI thread.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElementListener
import io.bidmachine.rendering.internal.Callback
import io.bidmachine.rendering.model.ClickData
import io.bidmachine.rendering.utils.UiUtils
import io.bidmachine.util.ProcessUrlResult
import io.bidmachine.util.castSafely
import kotlinx.coroutines.launch

class ClickUrlCallback(
    private val controller: ElementController,
    private val elementId: String,
    private val clickData: ClickData,
) : Callback<ProcessUrlResult> {
    override fun onExecute(input: ProcessUrlResult) {
        if (input.isSuccess) {
            // The lookup and type check run on the dispatcher from controller.appScopes, and only
            // the handleClick call is moved to the UI thread.
            controller.scope.launch(controller.appScopes.dispatcher()) {
                val target = controller.findElement(elementId) ?: run {
                    controller.logMissingElement("onClickResolved", elementId)
                    return@launch
                }

                val clickController = castSafely(AdElementListener::class.java, target) ?: run {
                    controller.logWrongType(
                        "onClickResolved",
                        elementId,
                        AdElementListener::class.java.simpleName
                    )
                    return@launch
                }

                UiUtils.onUiThread {
                    clickController.handleClick(input.systemComponent, clickData)
                }
            }
        }
        // This runs for both successful and failed results, right after the launch is queued, so
        // it does not wait for the launched work to finish.
        controller.sdkConfigHolder?.onClickProcessed()
    }
}
