/*
 * Mutes an ad's video player when player data arrives and, if the player reports itself unmuted,
 * sends a report built from the ad error params and the player's mute data. Events from the event
 * bus drive the flow: player data starts the muter, params fill one state flow, and an unmuted
 * result fills a second flow before a coroutine waits for both. Blocked or closed ads, null
 * inputs, a mute state other than unmuted, and coroutine errors all lead to stop(). stop()
 * releases the muter, the flows and the bus, so later callbacks and events find nulls and do
 * nothing.
 */
package p.haeg.ads

import android.net.Uri
import com.mibefen.sdk.engine.AdBlockReason
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class PlayerMuterWrapper(
    private val scope: CoroutineScope,
    var eventBus: EventBus?,
    private var playerMuter: PlayerMuter?
) : BaseAdAction() {

    private var job: Job? = null
    /**
     * Holds the latest params from ON_PARAMS_READY; because a state flow keeps its value, params
     * may arrive before or after the mute result and still be paired.
     */
    private var paramsFlow: MutableStateFlow<AdSdkError?>? = MutableStateFlow(null)
    /**
     * Set only when the muter reports an unmuted player, which is what lets the combine in
     * collectDataFromFlows emit a pair.
     */
    private var muteStateFlow: MutableStateFlow<PlayerMuteData?>? = MutableStateFlow(null)


    /**
     * Logs any exception thrown in the collector coroutine and then ends the action through
     * stop().
     */
    private val exceptionHandler = ErrorHandler()

    /**
     * Returns null, so no action runs, when core init has not succeeded, the SDK is inactive or
     * there is no muter; otherwise it registers the done callback and returns itself.
     */
    override fun create(onDoneCallback: () -> Unit): BaseAdAction? {
        if (
            MibeFenCore.instance.isInitNotSucceeded() ||
            !SdkStatus.isActive() ||
            playerMuter == null
        ) {
            return null
        }

        super.create(onDoneCallback)
        return this
    }

    override fun fillEventsData() {
        eventsData.add(EventData(AdEvent2.ON_AD_PLAYER_DATA_READY, ::onPlayerDataReady))
        eventsData.add(EventData(AdEvent2.ON_PARAMS_READY, ::onParamsReady))
        eventsData.add(EventData(AdEvent2.ON_AD_BLOCKED, ::onAdBlocked))
        eventsData.add(EventData(AdEvent2.ON_AD_CLOSED, ::onAdClosed))
    }

    private fun onAdBlocked(reasons: Array<AdBlockReason>?) {
        stop()
    }

    private fun onAdClosed(params: Any?) {
        stop()
    }

    private fun onParamsReady(params: AdSdkError?) {
        this.paramsFlow?.value = params
    }

    override fun <T> prepareAction(params: Any?, callbackAction: ((T?) -> Unit)?) {
        startMuting(params)
    }

    /**
     * Cancels the waiting collector first, then drops the muter, flows and bus so that any late
     * mute callback or event sees null and does nothing.
     */
    override fun releaseResources() {
        job?.cancel()
        job = null
        playerMuter?.release()
        playerMuter = null
        paramsFlow = null
        muteStateFlow = null
        eventBus = null
        finish()
    }

    override fun stop() {
        releaseResources()
    }

    private fun onPlayerDataReady(param: Any?) {
        performAction(param)
    }

    private fun startMuting(params: Any?) {
        if (params == null) {
            stop()
            return
        }
        // The elvis branch stops the action when the call yields null, for example when
        // playerMuter was already released.
        playerMuter?.mute(params, object : PlayerMuteCallback {
            override fun onMuteResult(resultData: PlayerMuteData?) {
                if (resultData == null) {
                    stop()
                    return
                }
                // The duration is posted before the mute state is checked, so it is sent for muted
                // results as well.
                eventBus?.post(AdEvent2.ON_PLAYER_DURATION_READY, resultData.duration)
                if (resultData.muteState == MuteState.UnMuted) {
                    muteStateFlow?.value = resultData
                    collectDataFromFlows()
                } else {
                    stop()
                }
            }

        }) ?: stop()
    }

    // Waits until both the params and the player mute data are set, then sends the report.
    private fun collectDataFromFlows() {
        if (muteStateFlow != null && paramsFlow != null) {
            job = (scope + exceptionHandler).launch {
                val muteStateFlowNotNull = this@PlayerMuterWrapper.muteStateFlow ?: return@launch
                // Checks for cancellation in case stop() ran between the launch and this point.
                job?.ensureActive()

                // combine re-emits whenever either flow changes and yields a pair only once both
                // values are set; first() then suspends until that pair exists. Example: mute data
                // is set, params are still null → null is filtered out; params then arrive → the
                // pair is emitted and returned.
                val result = this@PlayerMuterWrapper.paramsFlow?.let { paramsFlowLocal ->
                    combine(
                        paramsFlowLocal,
                        muteStateFlowNotNull
                    ) { resultParams, playerMuteData ->
                        job?.ensureActive()
                        if (resultParams != null && playerMuteData != null) {
                            resultParams to playerMuteData
                        } else null
                    }
                }?.filterNotNull()?.first()

                SafeRunner.run {
                    result?.let {
                        val mappedParams = it.first
                        val mappedPlayerMuteData = it.second
                        if (isExternalUrl(mappedPlayerMuteData.url)) {
                            mappedParams.setUrl(mappedPlayerMuteData.url)
                        }
                        // Skips the report if the action was stopped while waiting for the pair.
                        job?.ensureActive()
                        sendReport(mappedParams)
                    }
                }
            }
        } else {
            stop()
        }
    }

    private fun sendReport(mappedParams: AdSdkError) {
        // Launched on the outer scope rather than as a child of job, so cancelling job does not
        // cancel a report already started; stop() runs once the send returns.
        scope.launch(Dispatchers.IO) {
            MuteController.send(SendReportAction(mappedParams))
            stop()
        }
    }

    // A URL counts as external when its scheme is present, not blank and not "file".
    private fun isExternalUrl(videoUrl: String?): Boolean {
        return videoUrl?.let { Uri.parse(it) }?.scheme?.let { scheme ->
            !scheme.isBlank() && scheme != "file"
        } ?: false
    }

    private inner class ErrorHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            ErrorLogger.log(exception)
            stop()
        }
    }

}
