/*
 * Finds the Prebid InterstitialVideo behind an interstitial ad and publishes it as both player
 * data and a displayed dialog. extractDialogAsync first searches the current activity under a
 * one-second limit. If that finds nothing, it hands off to showVideoDialog on the main thread.
 * showVideoDialog reads the ad object's fields and, if that fails, runs a reflection search of up
 * to forty seconds before publishing. Each coroutine it launches is stored in one of three job
 * fields, so cancelJobs can stop any pending stage.
 */
package p.haeg.ads

import android.os.Looper
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.prebid.mobile.api.rendering.InterstitialView
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo
import kotlin.time.Duration.Companion.seconds

internal class PrebidInterstitialVastDialogExtractor(
    private val adNetworkParams: AdNetworkParams,
    private val config: AdNetworkConfig?,
) {
    /**
     * Each slot keeps only the most recent launch, so a repeated call replaces the reference
     * without cancelling the earlier job.
     */
    private var extractJob: Job? = null
    private var alternativeJob: Job? = null
    private var reflectionJob: Job? = null

    /**
     * shortTimeout bounds the activity search in extractDialogAsync, and longTimeout bounds the
     * object search in extractDialogWithReflection.
     */
    private val shortTimeout = 1.seconds
    private val longTimeout = 40.seconds

    // Reads the video through the Prebid internals: controller -> interstitial view -> video
    fun findVideo(o: Any?): InterstitialVideo? {
        return ClassLookup.runSafely {
            var video: InterstitialVideo? = null
            val controllerInterfaceClassName = ClassChecker.isClassPresent("org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface")
            // Both Prebid classes must be loadable before any field is read; otherwise, or when o
            // is null, the result stays null.
            if (controllerInterfaceClassName && ClassChecker.isClassPresent("org.prebid.mobile.api.rendering.InterstitialView")) {
                o?.let { adObject ->
                    val controllerInterface = ReflectionUtil.getFieldByName(
                        adObject,
                        "interstitialController",
                        PrebidMobileInterstitialControllerInterface::class.java
                    )
                    // Each hop is null-guarded, so a missing controller or view ends the chain
                    // with a null result instead of reading further.
                    controllerInterface?.let { cInterface ->
                        val interstitialView = ReflectionUtil.getDeclaredFieldByName(
                            cInterface, "bidInterstitialView", InterstitialView::class.java
                        )
                        interstitialView?.let {
                            video = ReflectionUtil.getDeclaredFieldByName(
                                it,
                                "interstitialVideo",
                                InterstitialVideo::class.java,
                            )
                        }
                    }
                }
            }
            video
        }
    }

    fun showVideoDialog(o: Any?) {
        // A null result falls through to the slower reflection search, and whatever that returns,
        // including null, goes to notifyDialogReady.
        findVideo(o).let { video ->
            if (video != null) {
                notifyDialogReady(video)
            } else {
                extractDialogWithReflection(o) { endCard -> notifyDialogReady(endCard) }
            }
        }
    }

    fun extractDialogAsync(e: Any?) {
        // Without the InterstitialVideo class nothing is launched and extractJob keeps its
        // previous value.
        if (ClassChecker.isClassPresent("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo")) {
            extractJob = adNetworkParams.scope().launch {
                // A search that runs past one second gives null, which is handled the same as
                // finding no dialog: both paths go to dispatchExtraction.
                var video: InterstitialVideo? = withTimeoutOrNull(shortTimeout) {
                    val activity = ForegroundActivityManager.getCurrentActivity()
                        ?: ReflectionUtil.getTopActivity()
                    // When there is no config or no dialog details, the search gets 3 as its
                    // vastMD argument.
                    val vastMD = config?.getDialogDetails()?.vastMD ?: 3
                    EndCardDialogFactory.findDialogInActivity(
                        InterstitialVideo::class.java,
                        activity,
                        vastMD
                    )
                }
                if (video != null) {
                    // Passing the coroutine's isActive lets publishing be skipped if extractJob
                    // was cancelled after the search returned.
                    notifyDialogReady(video) { isActive }
                } else {
                    dispatchExtraction(e)
                }
            }
        }
    }

    private fun dispatchExtraction(e: Any?) {
        // The field lookup in showVideoDialog is made to run on the main thread: directly if
        // already there, otherwise through a Main coroutine.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showVideoDialog(e)
        } else {
            alternativeJob = adNetworkParams.scope().launch(Dispatchers.Main) {
                // Stops here if the job was cancelled before the main thread picked it up.
                ensureActive()
                showVideoDialog(e)
            }
        }
    }

    /**
     * The default check always passes, so callers that pass no check always publish; a null video
     * publishes nothing.
     */
    private fun notifyDialogReady(video: Any?, isActive: () -> Boolean = { true }) {
        if (!isActive()) return
        video?.let {
            // PLAYER_DATA_READY always goes out before DIALOG_DISPLAYED, and both carry the same
            // object.
            adNetworkParams.eventPublisher().publish(
                AdEvent2.ON_AD_PLAYER_DATA_READY, it
            )
            adNetworkParams.eventPublisher().publish(
                AdEvent2.ON_AD_DIALOG_DISPLAYED, it
            )
        }
    }

    private fun extractDialogWithReflection(e: Any?, d: (Any?) -> Unit) {
        reflectionJob = adNetworkParams.scope().launch(Dispatchers.Main) {
            // A search lasting longer than forty seconds yields null, just like a failed search.
            var video: InterstitialVideo? = withTimeoutOrNull(longTimeout) {
                ensureActive()
                EndCardDialogFactory.findDialogInObject(
                    AdObjectType.PREBID_INTERSTITIAL_VAST_DIALOG,
                    InterstitialVideo::class.java,
                    e,
                    config?.getReflectionDetails()?.vastMD,
                )
            }
            // The callback is skipped on cancellation but still runs with null after a timeout or
            // a miss.
            ensureActive()
            d(video)
        }
    }

    fun cancelJobs() {
        // Each job is cancelled and then cleared, so a later call starts from empty slots.
        extractJob?.cancel()
        extractJob = null
        alternativeJob?.cancel()
        alternativeJob = null
        reflectionJob?.cancel()
        reflectionJob = null
    }
}
