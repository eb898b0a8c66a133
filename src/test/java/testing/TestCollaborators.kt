package testing

import kotlinx.coroutines.CoroutineScope
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import java.util.concurrent.Callable
import ads.runtime.UserTargeting
import android.content.Context
import app.ads2.AppService
import connectivity.ConnectivityObserverImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import lifecycle.ProcessLifecycleSource
import mediation.DefaultFilterSource
import privacy.IbaConsent
import privacy.PrivacyCheckResult
import privacy.PrivacyRegulation
import privacy.UserDemographics
import java.lang.reflect.Proxy

/** A user who fails the age gate and has not consented to interest-based ads. */
val noConsentUser = object : UserTargeting {
    override fun isAdNetworkAllowed(adNetwork: String) = true
    override fun getConsentStatus() = PrivacyCheckResult.PASSED
    override fun isTrackingAllowed() = false
    override fun getConsentLevel() = PrivacyRegulation.DEFAULT
    override fun getDetails(adNetwork: String) = IbaConsent(false, "no-consent", emptyMap())
    override fun getDemographics(adNetwork: String) = UserDemographics(2000, null)
    override val hasPassedAgeGate = PrivacyCheckResult.FAILED
    override val underAgeResult = PrivacyCheckResult.UNKNOWN
    override fun isUserDataValid(adNetwork: String) = true
}

/** The filter source the adapter provider uses, over the device's connectivity. */
fun filterSource(context: Context, appService: AppService) = DefaultFilterSource(
    appService,
    ConnectivityObserverImpl(context, ProcessLifecycleSource(), MainScope(), Dispatchers.Default),
    unused(),
)

/** Lifecycle telemetry that goes nowhere. */
val noEvents = object : lifecycle2.LifecycleEventSink {
    override fun emit(event: lifecycle2.LifecycleEvent) {}
}

/** The runtime graph as far as the adapters read it: the application context; init does nothing. */
fun contextGraph(context: Context) = object : navidad.runtime.NavidadGraph2 by unused() {
    override fun init(ads: com.elvelin.inventory.navidad.O7AdsNavidad) {}
    override val applicationContext = context
}

/** A collaborator the tested path never calls. */
inline fun <reified T : Any> unused(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    } as T

/** Loads run on their own thread, as the processors wait on the calling one; everything else runs in place. */
fun testExecutor(scope: CoroutineScope) = object : TaskExecutor {
    override val scope: CoroutineScope = scope
    override fun runOnMainThread(task: Runnable) = task.run()
    override fun runOnBackgroundThread(task: Runnable) = Thread(task).start()
    override fun runOnIoThread(task: Runnable) = task.run()
    override fun <T> executeWithTimeout(executeTask: Callable<T>, callback: TaskCallback<T>?, timeoutMillis: Long?, context: ExecutionContext?) =
        throw UnsupportedOperationException()
    override fun shutdown() {}
}

/** Every task runs in place. */
val inPlaceExecutor = object : com.elvelin.inventory.navidad.core.common.TaskExecutor {
    override val scope: kotlinx.coroutines.CoroutineScope = MainScope()
    override fun runOnMainThread(task: Runnable) = task.run()
    override fun runOnBackgroundThread(task: Runnable) = task.run()
    override fun runOnIoThread(task: Runnable) = task.run()
    override fun <T> executeWithTimeout(
        executeTask: java.util.concurrent.Callable<T>,
        callback: com.elvelin.inventory.navidad.core.common.TaskCallback<T>?,
        timeoutMillis: Long?,
        context: com.elvelin.inventory.navidad.core.common.ExecutionContext?,
    ) = throw UnsupportedOperationException()
    override fun shutdown() {}
}

/** No config is loaded, so display falls back to the best-rank strategy. */
val noConfig = Proxy.newProxyInstance(
    app.inventory.config.ConfigRepository::class.java.classLoader, arrayOf(app.inventory.config.ConfigRepository::class.java),
) { _, method, _ ->
    if (method.name == "getConfigFlow") kotlinx.coroutines.flow.MutableStateFlow(null) else throw UnsupportedOperationException(method.name)
} as app.inventory.config.ConfigRepository

/** A host listener that records will-show notices (by ad call id) and show failures (by error code). */
fun recordingListener(heard: MutableList<String>) = object : app.ads.AdStateListener {
    override fun onAdShown(adInfo: com.elvelin.sirius.api.AdInfo, params: app.ads.AdCallbackParams) {}
    override fun onAdExpired(adInfo: com.elvelin.sirius.api.AdInfo) { heard.add("will-show ${adInfo.adCallId}") }
    override fun onAdClicked(adInfo: com.elvelin.sirius.api.AdInfo, params: app.ads.AdCallbackParams) {}
    override fun onAdHidden(adInfo: com.elvelin.sirius.api.AdInfo, params: app.ads.AdCallbackParams) {}
    override fun onInitialized(adUnit: ads.mediation.AdUnit2) {}
    override fun onAdLoadFailed(adInfo: com.elvelin.sirius.api.AdInfo, params: app.ads.AdCallbackParams) {}
    override fun onAdShowFailed(adInfo: com.elvelin.sirius.api.AdInfo?, error: app.errors.SdkError, params: app.ads.AdCallbackParams) {
        heard.add("failed ${error.code}")
    }
}

/** Polls [what] until [until] holds or 5 s pass, idling the main looper in between (adapters post to it); returns the last value. */
fun <T> waitFor(what: () -> T, until: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 5_000
    while (!until(what()) && System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return what()
}

/** An adapter's show listener that records which callbacks arrived (a show failure by its error code). */
fun recordingShowListener(heard: MutableList<String>) = object : ad.adapter.AdEventListener {
    override fun onAdImpression(adAdapter: ad.adapter.AdAdapter) { heard.add("impression") }
    override fun onAdClicked(adAdapter: ad.adapter.AdAdapter) { heard.add("clicked") }
    override fun onAdShown(adAdapter: ad.adapter.AdAdapter) { heard.add("shown") }
    override fun onAdDismissed(adAdapter: ad.adapter.AdAdapter) { heard.add("dismissed") }
    override fun onAdLoaded(adAdapter: ad.adapter.AdAdapter) { heard.add("loaded") }
    override fun onAdShowFailed(adAdapter: ad.adapter.AdAdapter?, sdkError: app.errors.SdkError) { heard.add("failed ${sdkError.code}") }
    override fun onRevenue(adAdapter: ad.adapter.AdAdapter, adInfo: com.elvelin.sirius.api.AdInfo?, adChoiceClicked: Boolean) {}
    override fun onAdExpired(adAdapter: ad.adapter.AdAdapter) {}
}

/** The request context of a first request for [unit] (with the RTB [bids] it won), as a selector makes it. */
fun requestContext(unit: ads.mediation.AdUnit2, bids: List<app.rtb.notification.BidData>? = null) = ad.selection.AdRequestContext(
    selectionContext = ads.selection.SelectionContext(
        selectorControllerContext = ads.selection.SelectorControllerContext(unused(), unit, null, 1L, null),
        adSelectorId = "selector", adStorageController = unused(), adType = unit.adType,
    ),
    requestIndex = 0,
    adUnit = unit,
    rtbContexts = bids,
)
