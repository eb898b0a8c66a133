/*
 * Gathers the data of an expandable banner's expand event and decides whether a user click came
 * shortly before it. Click, params, block and expand-data events arrive through the handlers
 * registered in fillEventsData. When expand data arrives, a payload is built and the click state
 * is fixed. The payload is then sent to performAction at once if a click counted, or after a
 * one-second timer if not. prepareAction either reports queued blocked payloads or logs the
 * payload, then clears the per-expand state.
 */
package p.haeg.ads

import android.os.SystemClock
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class ExpandableBannerDataCollector(
    private val coroutineScope: CoroutineScope,
    private val adFormat: AdFormat
) : BaseAdAction() {
    companion object {
        private const val USER_CLICKED_BEFORE_EXPAND = "user_clicked"
    }

    /**
     * Gives no action unless the format is a banner and the config enables expandable banners.
     */
    override fun create(
        onDoneCallback: () -> Unit
    ): BaseAdAction? = if (adFormat == AdFormat.BANNER
        && SdkConfigHolder.instance.config().isExpandableBannerEnabled()
    ) {
        super.create(onDoneCallback)
    } else {
        null
    }

    private var params: AdData2? = null
    private var expandData: JSONObject? = null
    private var completionJob: Job? = null
    private val timeoutMillis = 1000L
    private var lastClickTime = AtomicLong(0)
    private var clickElapsed = AtomicLong(0)
    private var userClicked = AtomicBoolean(false)
    /**
     * Holds copies of payloads whose args were marked blocked; resetState leaves them, and only a
     * block report or a release clears them.
     */
    private var pendingEvents = mutableListOf<JSONObject>()

    override fun fillEventsData() {
        eventsData.run {
            add(EventData(AdEvent2.ON_AD_CLICKED, ::onAdClicked))
            add(EventData(AdEvent2.ON_PARAMS_READY, ::onParamsReady))
            add(EventData(AdEvent2.ON_AD_BLOCKED, ::onAdBlocked))
            add(EventData(AdEvent2.ON_EXPANDABLE_BANNER_DATA_READY, ::onExpandableBannerDataReady))
        }
    }

    private fun onAdBlocked(reasons: Array<AdBlockReason>?) {
        stop()
    }

    @Synchronized
    private fun onParamsReady(adData: AdData2?) {
        if (adData == null) return
        params = adData
        // Params can arrive after the timer has already fired with no params, when prepareAction
        // returned early, so the payload is applied again here.
        if (completionJob?.isCompleted == true || userClicked.get()) {
            completionJob?.cancel()
            applyPayloadAndPerform()
        }
    }

    /**
     * Returns early once finished or while params are missing. A queued blocked payload wins over
     * plain logging only when block reports are enabled.
     */
    override fun <T> prepareAction(data: Any?, cb: ((T) -> Unit)?) {
        if (finished.get()) return
        val adData = params ?: return
        if (pendingEvents.isNotEmpty() && SdkConfigHolder.instance.config().isBlockReportEnabled()) {
            sendBlockReport(adData)
        } else {
            expandData?.let { payload ->
                Logger2.log(LogCategory.MRAID_EXPAND, payload.toString(), adData)
                resetState()
            }
        }
    }

    @Synchronized
    override fun releaseResources() {
        // Finishing first makes any later prepareAction return at its first check.
        finish()
        params = null
        pendingEvents.clear()
        resetState()
    }

    override fun stop() = releaseResources()

    private fun putUserClicked() {
        expandData?.put(USER_CLICKED_BEFORE_EXPAND, userClicked.get())
    }

    @Synchronized
    private fun resetState() {
        clickElapsed.set(0)
        lastClickTime.set(0)
        userClicked.set(false)
        completionJob?.cancel()
        completionJob = null
        expandData = null
    }

    @Synchronized
    private fun onExpandableBannerDataReady(data: JSONObject?) {
        SafeRunner.run {
            if (data == null) return@run null
            val expandUrl = data.optString("url", "")
            val type = data.optString("type", "")
            val args = data.optJSONObject("args")
            val expandData = JSONObject().apply {
                put("expand_url", expandUrl)
                put("args", args)
                put("type", type)
                // Params may still be missing here; putHtml fills the html in later if it becomes
                // non-blank.
                put("html", params?.html)
            }
            this@ExpandableBannerDataCollector.expandData = expandData
            addPendingEvent(expandData)
            updateClickState()
            // A counted click skips the wait; a finished timer means the payload is applied now;
            // the first payload with no timer starts one.
            when {
                userClicked.get() -> {
                    completionJob?.cancel()
                    applyPayloadAndPerform()
                }
                completionJob?.isCompleted == true -> applyPayloadAndPerform()
                completionJob == null -> completionJob = coroutineScope.launch {
                    delay(timeoutMillis)
                    // The isActive check keeps a timer cancelled during its delay from applying
                    // the payload.
                    if (isActive) applyPayloadAndPerform()
                }
            }
            Unit
        }
    }

    private fun putHtml(){
        params?.html
            ?.takeIf { !it.isBlank() }
            ?.let {
                expandData?.put("html", it)
            }
    }

    @Synchronized
    private fun applyPayloadAndPerform() {
        putHtml()
        putUserClicked()
        performAction<Unit>()
    }

    private fun onAdClicked(userClick: Boolean?) {
        // Any non-null value records a click; updateClickState later decides whether it counts.
        userClick?.let {
            userClicked.set(true)
            lastClickTime.set(SystemClock.elapsedRealtime())
        }
    }

    @Synchronized
    private fun addPendingEvent(expandData: JSONObject?) {
        val isBlocked = SafeRunner.run {
            expandData?.optJSONObject("args")?.optBoolean("blocked", false)
        }
        if (isBlocked == true) {
            expandData?.let {
                // A copy made from the text keeps the later html and user_clicked writes out of
                // the queued entry.
                pendingEvents.add(JSONObject(it.toString()))
            }
        }
    }

    // A click counts only when it happened within the timeout before the expand.
    private fun updateClickState() {
        // After the first expand, elapsed is above zero, so the state stays fixed until
        // resetState.
        if (clickElapsed.get() > 0) return
        clickElapsed.set(SystemClock.elapsedRealtime() - lastClickTime.get())
        // A click at 5000 ms and an expand at 5600 ms give 600, within 1000, so it counts; with no
        // click the time stays 0 and it does not count.
        userClicked.set(lastClickTime.get() > 0 && clickElapsed.get() <= timeoutMillis)
    }

    private fun sendBlockReport(adData: AdData2) {
        // Read before resetState clears the flag.
        val userClick = userClicked.get()
        resetState()
        AppScopes.instance.scope().launch {
            pendingEvents.forEach {
                val blockReport = BlockReport(adData, it, userClick)
                MuteController.execute(blockReport)
            }
            // Cleared only after every queued payload has been passed to MuteController.
            pendingEvents.clear()
        }
    }
}
