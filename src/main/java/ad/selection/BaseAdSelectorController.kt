/*
 * Drives one ad unit's load request from loadAd, through a remote config lookup, to either a
 * yield-cache controller or a run of selectors, and turns each outcome into load-success or
 * load-failure callbacks. A load starts at once only while the app is in the started lifecycle
 * state. Otherwise the activity and listener are kept, and pendingStart makes onAppStart run the
 * load later. When the ad unit config has a yield optimizer config, selection goes to a
 * YieldAdController from AdCacheManager, and later show, close and revenue events are forwarded to
 * it. Otherwise the shared RunningState flag prevents overlapping selections, and each selector
 * runs under its own timeout; onSuccess, onCancelled and onFailure clear that flag and notify the
 * SelectorControllerContext.
 */
package ad.selection

import ad.adapter.AdAdapter
import ad.adapter.AdapterInitializer
import ad.adapter.AdAdapterProvider
import adinfo.AdInfoDispatcher
import android.app.Activity
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.navidad.core.common.ConfigState
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import app.display.RunningState
import ads.selection.SelectorControllerContext
import app.errors.ConfigError
import app.errors.Result
import app.errors.SdkError
import app.errors.SelectionError
import app.errors.valueOrNull
import app.ads.AdLoadListener
import adformat.siriusLogger
import app.logging.componentLogger
import timber.log.Timber
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.cache2.AdCacheManager
import ads.cache2.BestAdListener
import ads.cache2.YieldAdController
import felis.support.getLongSafe
import ads.runtime.ErrorReporter
import app.ads2.AppService
import app.ads.storage.AdResultState
import app.ads.storage.AdStorageController
import ads.util.toReasonKey
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.Random
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Open so subclasses can override startSelection, the app start and stop hooks, and
 * setSelectionInProgress. It acts both as the AdLoader callers use and as the TaskCallback that
 * receives each selection's finish result.
 */
open class BaseAdSelectorController
(
    private val adAdapterRegistry: AdAdapterProvider,
    private val adSelectorRegistry: SelectorProvider,
    protected val adStorageController: AdStorageController,
    private val taskExecutorService: TaskExecutor,
    protected val appServices: AppService,
    private val componentRunningController: RunningState,
    private val appLifecycleProvider: ForegroundState,
    protected val adUnit: AdUnit2,
    private val yieldOptimizerFactory: AdCacheManager
) : AdLoader, TaskCallback<FinishReason?> {

    companion object {

        /**
         * Prefix that the three log helpers put before the ad unit in every message.
         */
        private const val TAG = "[BaseAdSelectorController]"
    }

    // Last listener passed to startSelection or loadAd. triggerLoadFail notifies it directly, and
    // startSelectionInternally reuses it when a pending start resumes.
    private var adLoadListener: AdLoadListener? = null
    // Held weakly so a stored pending start does not keep the activity alive. If the activity has
    // been collected, startSelectionInternally starts nothing.
    private var activityRef: WeakReference<Activity>? = null
    // Set only on the yield path of startSelection. While it is null, the ad event forwards below
    // do nothing and onAdShowRequested answers false.
    private var yieldOptimizerSession: YieldAdController? = null

    // Kept here so a yield controller created later in startSelection receives the same listener
    // that setListener stored earlier.
    @Volatile
    private var adListener: BestAdListener? = null

    // Copied into each SelectorControllerContext that startSelection builds, so a change takes
    // effect from the next selection on.
    @Volatile
    private var customParameters: Map<String, Any?>? = null

    // Counts selector runs on this instance. The count is sent as error metadata each time a
    // selector starts.
    private var selectionCount = 0

    // True while a start waits for the app to return to the started state. A deferred loadAd or
    // onAppStop during a running selection sets it, and startSelectionInternally clears it. While
    // it is true, an interrupted result is not reported as a failure.
    private var pendingStart: Boolean = false

    // Starts as the base spec for this ad unit, and subclasses may replace it through
    // setSelectorContext. It is passed to the selector registry, the adapter registry and the
    // yield controller.
    private var selectorContext: AdUnitSpec = AdUnitSpec.BaseSpec(adUnit)

    // Collects lifecycle events for as long as the executor's scope lives, so the instance keeps
    // reacting to app start and stop from construction on.
    init {
        taskExecutorService.scope.launch {
            appLifecycleProvider.lifecycleEvents
                .collect { event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> onAppStart()

                        Lifecycle.Event.ON_STOP -> onAppStop()
                        else -> Unit
                    }
                }

        }
    }

    // Fetches remote config on every call and reports only when nonFatalCrashReportingEnabled is
    // present and true; a failed fetch or a missing flag sends nothing. It runs in a launched
    // coroutine, so the caller does not wait on the fetch.
    private fun reportNonFatalCrash(t: Throwable) {
        taskExecutorService.scope.launch {
            appServices
                .configService
                .fetchRemoteConfig()
                .valueOrNull()
                ?.nonFatalCrashReportingEnabled
                ?.let { enabled ->
                    if (enabled) {
                        logDebugMessage("reportNonFatalCrash() - Invoked")
                        ErrorReporter.reportNonFatal(t)
                    }
                }
        }
    }

    // Does nothing unless ConfigState.isEnabled is set. Then initialize is called with the
    // activity only on adapters that are AdapterInitializer and whose partnerName appears in
    // ConfigState.items.
    private fun setTestModeIfNeeded(adapters: List<AdAdapter>, activity: Activity) {
        val testModeEnabled = ConfigState.isEnabled
        logDebug("setTestModeIfNeeded($testModeEnabled)")
        if (testModeEnabled) {
            adapters
                .filter { it is AdapterInitializer }
                .forEach {
                    // Only adapters whose partner is listed for test mode are switched.
                    if (ConfigState.items.contains(it.partnerName)) {
                        (it as AdapterInitializer).initialize(activity)
                    }
                }
        }

    }

    // Remote config is fetched here and again inside getConfig. The first fetch only decides
    // whether a yield optimizer config exists; getConfig resolves the ad unit by id. On the yield
    // path the RunningState flag is never taken. Without a yield config, getAndSetRunning(true)
    // returning true means another selection holds the flag, and this call ends with no callback.
    open suspend fun startSelection(activity: Activity, o7AdsLoadCallback: AdLoadListener?) {
        logInfo("startSelection() - Entry")

        val appConfig = appServices.configService.fetchRemoteConfig().valueOrNull()

        val adUnitConfig = appConfig?.findAdUnitByType(adUnit)
        val yieldConfig = adUnitConfig?.let { adUnitConfig.yieldOptimizerConfig }
        val yieldEnabled = adUnitConfig != null && yieldConfig != null
        setSelectionInProgress(!yieldEnabled)

        if (!yieldEnabled) {
            if (componentRunningController.getAndSetRunning(true)) {
                logInfo("startSelection() - Exit(Another selection is already in progress)")
                return
            }
        }

        // The listener and activity are stored before any early exit below, so onFailure and later
        // restarts can reach them.
        adLoadListener = o7AdsLoadCallback
        setActivity(activity)
        // Built before the config check so failure telemetry can carry its selection id.
        // createSelectionId therefore saves a new base id even when selection then fails.
        val controllerContext = SelectorControllerContext(
            adStorageController,
            adUnit,
            o7AdsLoadCallback,
            createSelectionId(activity),
            customParameters
        )

        if (adUnit.adType == AdType.MREC) {
            // Mark last result responsible for previously displayed MREC as finished
            val prevResult = adStorageController.retrieveFirstAdResult(null)
            // Only a DISPLAYED result is moved on. Any other state, or no stored result, is left
            // as it is.
            if (prevResult?.state == AdResultState.DISPLAYED) {
                prevResult.state = AdResultState.COMPLETED
            }
        }

        // A config failure emits start-failed telemetry and goes through onFailure with a null
        // context. That reaches only the RunningState flag and the stored listener, not a selector
        // context.
        val adUnitConfigResult: Result<NavidAdConfig.AdUnitConfig> = getConfig()
        val adUnitConfig2: NavidAdConfig.AdUnitConfig = when (adUnitConfigResult) {
            is Result.Success -> adUnitConfigResult.value
            is Result.Failure -> {
                val configError = adUnitConfigResult.error
                appServices.lifecycleTelemetry.emit(
                    createLifecycleEvent(
                        "int-selection-start-failed",
                        adUnit,
                        controllerContext.selectionId,
                        failReason = configError.toReasonKey()
                    )
                )
                onFailure(null, null, configError)
                siriusLogger.debug("$adUnit SelectorController startSelection() - ConfigError: ${configError.code.id} - Exit")
                return

            }
        }


        if (yieldEnabled) {
            logInfo("startSelection() - delegating to YieldOptimizer")
            // adUnitConfig and yieldConfig cannot be null here, because yieldEnabled required
            // both.
            val yieldOptimizer = yieldOptimizerFactory.getCache(adUnitConfig!!)
            yieldOptimizerSession = yieldOptimizer
            yieldOptimizer.setListener(adListener)
            val context = ExecutionContext(
                mapOf(
                    "selectionId" to controllerContext.selectionId,
                    "controllerContext" to controllerContext
                )
            )
            val adLoaderResult = yieldOptimizer.loadAd(
                activity = activity,
                adUnit = adUnitConfig,
                config = yieldConfig!!,
                adUnitConfig = adUnitConfig2,
                publisherAdConfig = selectorContext,
                adStorageController = adStorageController,
                appServices = appServices,
                selectorControllerContext = controllerContext
            )

            // The yield result goes through the same onSuccess as a selector result, so the
            // context map must hold the controllerContext key that onSuccess casts.
            onSuccess(adLoaderResult, context)
        } else {

            // Example: with one showable ad already stored, the caller gets an ad-loaded dispatch
            // on the main dispatcher, the running flag is released, and no selector is asked.
            if (adStorageController.countShowable() > 0) {
                logInfo("startSelection() - Exit(storageSize: ${adStorageController.countShowable()})")
                // Storage already holds an ad, so no new selection is started.
                withContext(Dispatchers.Main) {
                    controllerContext.dispatchAdLoaded(this@BaseAdSelectorController.getTaskExecutorService())
                }

                componentRunningController.setRunning(false)
                return
            }
            appServices.lifecycleTelemetry.emit(createLifecycleEvent("int-selection-started", adUnit, controllerContext.selectionId))
            // Get selector provider
            val providers = adSelectorRegistry.getAdSelectors2(adUnitConfig2, selectorContext, taskExecutorService)

            // An empty selector list releases the running flag and returns without calling any
            // listener.
            if (providers.isEmpty()) {
                componentRunningController.setRunning(false)
                logInfo("startSelection() - No Ad selectors available. - Exit")
                return
            }

            // Selectors run one after another in this coroutine. Each one's result is dispatched
            // through onSuccess, onCancelled or onFailure before the next one starts.
            providers.forEach { selector ->
                logInfo("startSelection() - ${selector.selectorType.name} (${selector.selectorType.systemName})")

                // Get all available adapters
                val mediationAdapters: List<AdAdapter> = adAdapterRegistry.getSelectorAdapters(
                    adUnitConfig2,
                    selectorContext,
                    selector.selectorType,
                    taskExecutorService
                )

                setTestModeIfNeeded(mediationAdapters, activity)

                // Get selector config
                val adSelectorConfig = adUnitConfig2.adSelectorConfigs[selector.selectorType.systemName] ?: run {
                    onFailure(null, null, SdkError(code = SelectionError.INVALID_CONFIG))
                    logInfo("startSelection() - AdSelectorConfig is null. - Exit")
                    // This return leaves startSelection itself, not just the current forEach step,
                    // so later selectors are skipped once a selector config is missing.
                    return
                }

                val conditionList = adSelectorRegistry.getStopConditions2(adSelectorConfig)

                // Waterfall processors are built only when the selector type is enabled; otherwise
                // the selector receives null.
                val waterfallSelector = if (selector.selectorType.isEnabled) {
                    adSelectorRegistry.getWaterfallProcessors(
                        adSelectorConfig,
                        adUnit,
                        mediationAdapters,
                        taskExecutorService
                    )
                } else null

                // selectorId appears only on this path. triggerLoadFail emits selector-finished
                // telemetry only when both selectionId and selectorId are found.
                val context = ExecutionContext(
                    mapOf(
                        "selectionId" to controllerContext.selectionId,
                        "selectorId" to selector.name2,
                        "controllerContext" to controllerContext,
                    )
                )

                try {
                    // The selector timeout is read as milliseconds. For example, a timeout of 5000
                    // cancels selectAd after five seconds, and the TimeoutCancellationException
                    // leads to onCancelled with FINISHED_TIMEOUT.
                    withTimeout(selector.timeout.toDuration(DurationUnit.MILLISECONDS)) {
                        selectionCount++
                        ErrorReporter.addMetadata("numberOfSelectionsFor", selectionCount, adUnit.adType)
                        AdUnitPlatformTracker.recordAdUnitPlatform(
                            mediationAdapters,
                            adUnit
                        )
                        val adLoaderResult = selector.selectAd(
                            activity,
                            adUnitConfig2,
                            mediationAdapters,
                            conditionList,
                            waterfallSelector,
                            adStorageController,
                            appServices,
                            controllerContext
                        )
                        onSuccess(adLoaderResult, context)
                    }
                } catch (e: Throwable) {
                    // Any other throwable becomes an UNKNOWN SdkError carrying the exception,
                    // which onFailure also logs and may report as non-fatal.
                    if (e is TimeoutCancellationException) {
                        onCancelled(context)
                    } else {
                        onFailure(
                            e,
                            context,
                            SdkError(
                                code = SelectionError.UNKNOWN,
                                throwable = e
                            )
                        )
                    }
                }
            }


            logInfo("startSelection() - Exit")
        }
    }

    // When the app is not started, only the listener, the activity and pendingStart are stored.
    // onAppStart later calls startSelectionInternally to run the load.
    private suspend fun startSelectionWhenAppInStartedState(
        activity: Activity,
        adLoadCallback: AdLoadListener?
    ) {
        logInfo("startSelectionWhenAppInStartedState()")
        if (appLifecycleProvider.isStarted) {
            startSelection(activity, adLoadCallback)
        } else {
            adLoadListener = adLoadCallback
            setActivity(activity)
            pendingStart = true
        }
    }

    // Shared end path for timeouts and failures. It releases the running flag, emits
    // selector-finished telemetry when the context carries both ids, then notifies the selector
    // context and the stored listener. With a null context, it only releases the flag and tells
    // the stored listener.
    private fun triggerLoadFail(
        context: ExecutionContext?,
        finishReason: FinishReason,
        error: SdkError
    ) {
        logInfo("triggerLoadFail() - Entry")
        componentRunningController.setRunning(false)

        val loadAdCallback =
            context?.getValue("controllerContext") as? SelectorControllerContext
        // Notify controller we have an error
        if (context != null) {
            val selectionId = context.getValue("selectionId")
            val selectorId = context.getValue("selectorId")
            if (selectionId is Long && selectorId is String) {
                appServices.lifecycleTelemetry.emit(
                    createLifecycleEvent(
                        eventId = "int-selector-finished",
                        adUnit = adUnit,
                        adSelectionId = selectionId,
                        finishReason = finishReason.reason
                    )
                )
            }
        }
        loadAdCallback?.dispatchAdLoadFailed(taskExecutorService, error)
        loadAdCallback?.endSelection()
        adLoadListener?.onError(error)
        logInfo("triggerLoadFail() - Exit")
    }

    // Compares each configured id to adUnit.unitId, ignoring case, and takes the first match. No
    // match gives MISSING_AD_UNIT, and a failed fetch passes its own error through unchanged.
    private suspend fun getConfig(): Result<NavidAdConfig.AdUnitConfig> {
        logDebugMessage("getConfig")
        return when (val configResult = appServices.configService.fetchRemoteConfig()) {
            is Result.Success -> {
                val inventoryConfig = configResult.value
                val adUnitMatch = try {
                    inventoryConfig
                        .navidAdConfig
                        .adUnits
                        .firstOrNull { it.id.equals(adUnit.unitId, ignoreCase = true) }
                        ?: return Result.Failure(
                            SdkError(
                                code = SelectionError.MISSING_AD_UNIT,
                            )
                        )
                } catch (e: Exception) {
                    // Only exceptions thrown while walking the config reach here; they become
                    // PARSE_FAILED with the exception attached.
                    return Result.Failure(
                        SdkError(
                            code = ConfigError.PARSE_FAILED,
                            throwable = e
                        )
                    )
                }

                Result.Success(adUnitMatch)
            }

            is Result.Failure -> {
                val sdkError = configResult.error
                Result.Failure(sdkError)
            }
        }
    }

    // The three log helpers differ only in the logger level. Each tags its message with TAG and
    // the ad unit.
    private fun logInfo(msg: String) {
        Timber.componentLogger("core").info("$TAG $adUnit $msg")
    }
    private fun logDebugMessage(msg: String) {
        Timber.componentLogger("core").debugMessage("$TAG $adUnit $msg")
    }

    private fun logDebug(msg: String) {
        Timber.componentLogger("core").debug("$TAG $adUnit $msg")
    }

    // Resumes a start deferred by loadAd or by onAppStop. With no pending start it only logs.
    open fun onAppStart() {
        logInfo("onAppStart()")

        if (pendingStart) {
            startSelectionInternally()
        }
    }

    // Marks a restart only when a selection is running and the ad type is among AdInfoDispatcher's
    // supported formats. An interrupted result is then not reported as failed, and onAppStart
    // starts selection again.
    open fun onAppStop() {
        logInfo("onAppStop()")

        // Restart the selection once the app is started again
        if (componentRunningController.isRunning() && adUnit.adType in AdInfoDispatcher.getSupportedFormats()) {
            pendingStart = true
        }
    }

    // Empty hook. startSelection calls it with true when no yield config applies and with false
    // when one does.
    protected open fun setSelectionInProgress(value: Boolean) {
    }

    // Releases the running flag first, then maps the finish reason. FINISHED_FILL dispatches ad
    // loaded. FINISHED_INTERRUPTED dispatches a failure only when no restart is pending. Other
    // reasons become errors; for example, FINISHED_NO_FILL gives NO_FILL and null gives UNKNOWN.
    // endSelection is called on the context in every case, and the context must hold a
    // SelectorControllerContext under controllerContext.
    override fun onSuccess(result: FinishReason?, context: ExecutionContext?) {
        val isAppStarted = appLifecycleProvider.isStarted
        logInfo("onComplete(result: $result, isAppStarted: $isAppStarted) - Enter")

        componentRunningController.setRunning(false)

        (context?.getValue("controllerContext") as SelectorControllerContext).let { controllerContext ->

            when (result) {

                FinishReason.FINISHED_FILL -> {
                    controllerContext.dispatchAdLoaded(taskExecutorService)
                }

                FinishReason.FINISHED_INTERRUPTED -> {
                    siriusLogger.debug("$adUnit SelectorController onComplete() - Finished by outside interruption (app background etc).")
                    if (!pendingStart) {
                        controllerContext.dispatchAdLoadFailed(taskExecutorService, SdkError(
                            code = SelectionError.INTERRUPTED
                        ))
                    }
                }

                // Any other result is reported as a load failure.
                else -> {
                    val code = when (result) {
                        FinishReason.FINISHED_NO_FILL -> SelectionError.NO_FILL
                        FinishReason.FINISHED_TIMEOUT -> SelectionError.TIMEOUT
                        FinishReason.FINISHED_FAIL -> SelectionError.UNKNOWN
                        FinishReason.NO_ADAPTERS -> SelectionError.MISSING_ADAPTERS
                        FinishReason.INVALID_CONFIG -> SelectionError.INVALID_CONFIG
                        else -> SelectionError.UNKNOWN
                    }
                    controllerContext.dispatchAdLoadFailed(taskExecutorService, SdkError(
                        code = code
                    ))
                }
            }

            controllerContext.endSelection()
        }
        logInfo("onComplete() - Exit")
    }

    // Reads retryLoadInterval for this instance's adUnit, not the adUnits argument. If an interval
    // is present, it waits that long and then calls startSelection again. With no interval, the
    // error goes straight to the given callback.
    protected suspend fun restartSelectionAfterDelay(
        adUnits: AdUnit2,
        activity: Activity,
        o7AdsLoadCallback: AdLoadListener?,
        error: SdkError
    ) {
        logInfo("restartSelectionAfterDelay() - Entry")
        val config = appServices.configService.fetchRemoteConfig().valueOrNull()
        val delay = config?.findAdUnitByType(adUnit)?.retryLoadInterval
        logInfo("restartSelectionAfterDelay() - delay: $delay")
        if (delay != null) {
            // Delay next ad attempt
            delay(delay)
            startSelection(activity, o7AdsLoadCallback)
        } else {
            o7AdsLoadCallback?.onError(
                error
            )
        }
        logInfo("restartSelectionAfterDelay() - Exit")
    }

    // Takes effect at the next startSelection, which reads the spec when it fetches selectors and
    // adapters.
    protected fun setSelectorContext(value: AdUnitSpec) {
        selectorContext = value
    }

    // Does nothing while the app is not started, so pendingStart stays set. Otherwise it clears
    // pendingStart and launches startSelection with the stored listener, provided the weakly held
    // activity is still alive.
    protected fun startSelectionInternally() {
        logInfo("startSelectionInternally() - Entry")
        if (!appLifecycleProvider.isStarted) {
            logInfo("startSelectionInternally() - App in background. - Exit")
            return
        }

        logDebugMessage("startSelectionInternally() - Invoked")
        pendingStart = false

        activityRef?.get()?.let { activity ->
            taskExecutorService.scope.launch {
                startSelection(
                    activity = activity,
                    o7AdsLoadCallback = getCurrentCallback()
                )
            }
        }
        logInfo("startSelectionInternally() - Exit")
    }

    // Stores the listener for yield controllers created later and passes it to the current one, if
    // any.
    override fun setListener(listener: BestAdListener?) {
        adListener = listener
        yieldOptimizerSession?.setListener(listener)
    }

    override fun onAdDismissedOrHidden(adProviderId: String) {
        yieldOptimizerSession?.notifyAdClosed(adProviderId)
    }

    override fun onAdShownNotify(adProviderId: String) {
        yieldOptimizerSession?.notifyAdClosed(adProviderId)
    }

    // Without a yield controller the request is answered false at once; otherwise the callback is
    // handed to the controller.
    override fun onAdShowRequested(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        val controller = yieldOptimizerSession
        if (controller == null) {
            onProcessed(false)
        } else {
            controller.notifyAdClosed(adProviderId, onProcessed)
        }
    }

    // Forwarded only to a yield controller. With no yield session, this event and the revenue
    // event below are dropped.
    override fun onAdShowFailedNotify(adProviderId: String) {
        yieldOptimizerSession?.releaseAd(adProviderId)
    }

    override fun onAdRevenueNotify(adProviderId: String, revenue: BigDecimal) {
        yieldOptimizerSession?.reportRevenue(adProviderId, revenue)
    }


    // Called when a selector runs past its timeout. It reports TIMEOUT through the shared failure
    // path.
    override fun onCancelled(context: ExecutionContext?) {
        logInfo("onTimeout()")
        triggerLoadFail(
            context,
            FinishReason.FINISHED_TIMEOUT,
            SdkError(
                code = SelectionError.TIMEOUT
            )
        )
    }

    override fun onAdReady() {
        yieldOptimizerSession?.destroy()
    }

    // Uses the given SdkError when one is present, else builds UNKNOWN around the throwable. A
    // non-null throwable is also logged and passed to reportNonFatalCrash, which checks remote
    // config before sending.
    override fun onFailure(error: Throwable?, context: ExecutionContext?, sdkError: SdkError?) {
        logInfo("onFailure(${error?.message})")
        error?.let { siriusLogger.error(it) }
        triggerLoadFail(
            context,
            FinishReason.FINISHED_FAIL,
            sdkError ?: SdkError(
                code = SelectionError.UNKNOWN,
                throwable = error
            )
        )

        error?.let { reportNonFatalCrash(it) }
    }

    // Public entry point. It always goes through the lifecycle check, so a load requested in the
    // background waits for app start.
    override suspend fun loadAd(
        activity: Activity,
        o7AdsLoadCallback: AdLoadListener,
    ) {
        startSelectionWhenAppInStartedState(activity, o7AdsLoadCallback)
    }

    // Builds an id from a per-type prefix plus a counter kept in shared preferences. With no
    // stored value, the first call picks a random base below 10^7; later calls add one to the
    // stored base. Example: ad type ordinal 2 gives pf = 3 * 10^8 = 300000000, so a stored base of
    // 41 becomes 42 and the id is 300000042. All ad types share the same stored counter.
    fun createSelectionId(activity: Activity): Long {
        val prefs = activity.getSharedPreferences("O7SelectionIdBase", Context.MODE_PRIVATE)
        val pf = (adUnit.adType.ordinal + 1) * 10.0.pow(8.0).toInt()
        var baseId = prefs.getLongSafe("selectionId", 0L)

        if (baseId == 0L) {
            baseId = Random().nextInt(10.0.pow(7.0).toInt()).toLong()
        } else {
            baseId++
        }

        prefs.edit {
            putLong("selectionId", baseId)
        }

        val selectionId = pf + baseId
        logInfo("createSelectionId() - selectionId: $selectionId")

        return selectionId
    }

    // Replaces any earlier activity reference; only the weak reference is kept.
    override fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    override fun setCustomParameters(customParameters: Map<String, Any?>?) {
        this.customParameters = customParameters
    }

    // Lets subclasses retry with the last listener, as startSelectionInternally does.
    protected fun getCurrentCallback(): AdLoadListener? = adLoadListener

    // Exposed to subclasses, and used by the main-thread ad-loaded dispatch in startSelection.
    protected fun getTaskExecutorService(): TaskExecutor = taskExecutorService
}
