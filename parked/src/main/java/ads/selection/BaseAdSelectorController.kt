/*
 * Runs ad selection for one ad unit. It reads the remote config, then either hands the whole run
 * to a yield optimizer built from the unit's config, or walks a list of selectors, each with its
 * own adapters, rules and timeout. Each run gets a numeric selection id and a
 * SelectorControllerContext that carries the listener, and most ending paths go through onResult,
 * onStart or onError. These clear the running flag and complete or fail, then release, that
 * context. App lifecycle events defer work: a run asked for or cut off while the app is stopped
 * sets pendingSelection, and ON_START replays it with the weakly held activity and the stored
 * listener.
 */
package ads.selection

import android.app.Activity
import android.content.Context
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import app.cacher.YieldOptimizer
import app.cacher.YieldOptimizerFactory
import ads.callback.AdResultListener
import app.errors.ConfigErrorCode
import app.errors.Result
import app.errors.SdkError
import app.errors.SelectionErrorCode
import app.errors.getOrNull
import app.logging.componentLogger
import app.logging.itemLogger
import app.service.Analytics
import felis.support.getLongSafe
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.common.ExecutionContext
import com.elvelin.inventory.navidad.core.common.LifecycleEvents
import com.elvelin.inventory.navidad.core.common.NameRegistry
import com.elvelin.inventory.navidad.core.common.TaskCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import ads.adapter.AdAdapterFactory
import ads.adapter.AdAdapter
import ad.pipeline.AdProcessor
import ad.storage.AdStorageController
import ad.storage.AdResultState
import context.SelectorControllerContext
import formats.BackgroundFormats
import mediation.errors.ErrorMapper
import running.ComponentRunningController
import app.service2.AppService
import units.AdFormat
import units.AdUnits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.Random
import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds

/**
 * Open so that subclasses can override startSelection, the lifecycle hooks and setSelectionActive.
 * The listener, activity, optimizer and pending flag are shared between lifecycle callbacks and
 * coroutines launched on taskExecutorService.scope.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class BaseAdSelectorController(
    private val adAdapterRegistry: AdAdapterFactory,
    private val adSelectorRegistry: AdapterFactory,
    protected val adStorageController: AdStorageController,
    protected val taskExecutorService: TaskExecutor,
    protected val appServices: AppService,
    private val componentRunningController: ComponentRunningController,
    private val appLifecycleProvider: LifecycleEvents,
    protected val adUnit: AdUnits,
    private val yieldOptimizerFactory: YieldOptimizerFactory,
): AdSelectorController, TaskCallback<FinishReason> {

    /**
     * Set on each run that gets past the duplicate check. It is reused by startSelectionInternally
     * when a deferred run is replayed, and it is told about every failure routed through
     * triggerLoadFail.
     */
    protected var adsLoadCallback: AdResultListener? = null
        private set
    /**
     * Held weakly so a destroyed activity can be garbage collected; a replay is skipped when the
     * reference has been cleared.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Replaced each time a run is delegated to yield optimization, and null until the first such
     * run. The provider callbacks below are no-ops while it is null.
     */
    private var yieldOptimizer: YieldOptimizer? = null
    /**
     * Volatile because it may be set from the app thread and read when a selection coroutine
     * builds its controller context.
     */
    @Volatile
    private var customParameters: Map<String, Any>? = null

    /**
     * Counts selector attempts over the controller's lifetime. It is raised once per selector,
     * inside its timeout block, and reported to Analytics.
     */
    private var selectionCount = 0
    /**
     * True when a run must wait for the app to return to the foreground. It is cleared only when
     * startSelectionInternally actually proceeds.
     */
    private var pendingSelection = false

    /**
     * Passed as the format to the optimizer, selector factory and adapter factory. It starts as
     * the base format for this ad unit.
     */
    protected var selectorState: SelectorState = SelectorState.BaseFormat(adUnit)

    init {

        // Collects lifecycle events for as long as the executor scope lives, so start and stop
        // reach the hooks below without any registration by callers.
        taskExecutorService.scope.launch {
            appLifecycleProvider.events.collect { event ->
                when(event) {
                    Lifecycle.Event.ON_START -> onAppStart()
                    Lifecycle.Event.ON_STOP -> onAppStop()
                    else -> Unit
                }
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun onAppStart() {

        logInfo("onAppStart()")

        // Replays only a run that was deferred. A plain return to the foreground starts nothing.
        if (pendingSelection) {
            startSelectionInternally()
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun onAppStop() {

        logInfo("onAppStop()")

        // Marks a replay only if a selection is running right now and the unit's format is one of
        // the background formats. Otherwise a stop leaves the current state as is.
        if (componentRunningController.isRunning() && BackgroundFormats.formats.contains(adUnit.format)) {
            pendingSelection = true
        }
    }

    /**
     * Used for replays. It reads the stored activity and listener instead of taking them as
     * arguments.
     */
    protected fun startSelectionInternally() {

        logInfo("startSelectionInternally() - Entry")

        // Do not perform selection if the app is in background
        if (!appLifecycleProvider.isStarted()) {

            logInfo("startSelectionInternally() - App in background. - Exit")
            return

        }

        logDebug("startSelectionInternally() - Invoked")
        // Cleared before the activity check, so a run deferred for an activity that has since been
        // collected is dropped, not retried on the next start.
        pendingSelection = false

        // The launch happens only when the weak reference still yields an activity.
        val activity = activityRef?.get()
        activity?.let { activity ->
            // If this returns a null - that means the activity has been GC'ed so stop any further execution
            taskExecutorService.scope.launch {
                startSelection(activity, adsLoadCallback)
            }
        }

        logInfo("startSelectionInternally() - Exit")
    }

    /**
     * Suspends across config loading, optimizer or selector work, and the switch to
     * Dispatchers.Main. Callers launch it inside the executor scope.
     */
    open suspend fun startSelection(
        activity: Activity,
        listener: AdResultListener?
    ) {

        logInfo("startSelection() - Entry")

        // Yield optimization is chosen only when the config loads, the unit is found in it, and
        // that unit has a yieldOptimizerConfig. Any missing piece falls back to the bid auction.
        val inventoryAdUnit = appServices.configService.getConfig()
            .getOrNull()
            ?.getAdUnit(adUnit)
        val selectorControllerConfig = inventoryAdUnit?.yieldOptimizerConfig
        val usesYieldOptimization =
            inventoryAdUnit != null && selectorControllerConfig != null
        val usesBidAuction = !usesYieldOptimization
        setSelectionActive(usesBidAuction)

        // Only prevent duplicate selections when we use bid auction
        // When using yield optimization we always need to call startSelection
        if (usesBidAuction && componentRunningController.tryStart(usesBidAuction)) {

            // Reached only on the bid auction path when tryStart returns true. A yield-optimized
            // run skips this check and always proceeds.
            logInfo("startSelection() - Exit(Another selection is already in progress)")
            return

        }

        // Stored before any selection work, so a later replay or triggerLoadFail reports to the
        // listener of this run.
        adsLoadCallback = listener

        setActivity(activity)

        // A new id is made and persisted on every run that gets this far, including runs that end
        // early below.
        val selectionId = createSelectionId(activity)
        val controllerContext =
            SelectorControllerContext(adStorageController, adUnit, listener, selectionId, customParameters)

        // For MREC units, a first stored result that is missing or already displayed is moved to
        // COMPLETED before the new run. With a null result, the safe call leaves nothing to
        // change.
        if (adUnit.format == AdFormat.MREC) {

            var mostRecentMrec = adStorageController.retrieveFirstAdResult(null)

            if (mostRecentMrec == null || mostRecentMrec.state == AdResultState.DISPLAYED) {

                mostRecentMrec?.setState(AdResultState.COMPLETED)

            }
        }

        // This config is the parsed per-unit entry from getConfig, separate from the raw lookup
        // used above to pick the path.
        when(val result = getConfig()) {

            is Result.Success -> {

                val config = result.value

                // If the ad unit has a strategy use the YieldOptimizerController to pick the ad
                if (usesYieldOptimization) {

                    logInfo("startSelection() - delegating to YieldOptimizer")

                    // Safe to assert non-null, since usesYieldOptimization is true only when both
                    // inventoryAdUnit and selectorControllerConfig are non-null.
                    val currentYieldOptimizer = yieldOptimizerFactory.create(inventoryAdUnit!!)
                    yieldOptimizer = currentYieldOptimizer

                    val executionContext = ExecutionContext(
                        mapOf(
                            "selectionId" to selectionId,
                            "controllerContext" to controllerContext
                        )
                    )

                    // The optimizer runs the whole selection and returns a FinishReason. That
                    // reason is routed through onResult, like selector results, so the running
                    // flag is cleared and the context is completed or failed.
                    val reason = currentYieldOptimizer.startSelection(
                        activity = activity,
                        adUnit = inventoryAdUnit,
                        config = selectorControllerConfig!!,
                        adUnitConfig = config,
                        format = selectorState,
                        adStorageController = adStorageController,
                        appService = appServices,
                        controllerContext = controllerContext
                    )

                    // This context has no selectorId, so a failure here records no
                    // selector-finished telemetry.
                    onResult(
                        result = reason,
                        ctx = executionContext,
                    )

                    // If the optimization was handled stop here because we don't want to perform the bidding workflow.
                    return
                }

                // If there is still no ad results in the storage we can try using the selectors
                // otherwise we make a direct call to the controllerContext
                if (adStorageController.countShowableResults() > 0) {

                    // With showable results already stored, the run completes right away on the
                    // main thread without calling any selector. The running flag is cleared here
                    // because onResult is not used on this path.
                    logInfo("startSelection() - Exit(storageSize: ${adStorageController.countShowableResults()})")

                    withContext(Dispatchers.Main) {
                        controllerContext.complete(taskExecutorService)
                    }
                    componentRunningController.setRunning(false)
                    return

                }

                appServices.lifecycleTelemetry.track(
                    AnalyticsEvents.create(
                        eventType = "int-selection-started",
                        adUnit = adUnit,
                        selectionId = selectionId,
                    )
                )

                // Selectors are built from the unit config and the current format, and they run
                // one after another in list order.
                val selectors = adSelectorRegistry.createSelectors(
                    config = config,
                    format = selectorState,
                    scope = taskExecutorService,
                )

                // If there is no selector exit
                if (selectors.isEmpty()) {

                    // An empty list only clears the running flag. The listener and controller
                    // context are neither completed nor failed.
                    componentRunningController.setRunning(false)

                    logInfo("startSelection() - No Ad selectors available. - Exit")
                    return
                }

                selectors.forEach { selector ->

                    logInfo("startSelection() - ${selector.type.name} (${selector.type.id})")

                    // Adapters are made fresh for each selector type, so no adapter instance is
                    // shared between selectors.
                    val adapters = adAdapterRegistry.createAdapters(
                        config = config,
                        format = selectorState,
                        adapterId = selector.type,
                        scope = taskExecutorService,
                    )

                    // Runs before the config lookup, so adapters may be initialized even when this
                    // selector then fails on a missing config.
                    setTestModeIfNeeded(adapters, activity)

                    // Selector configs are keyed by the selector type id. A missing entry fails
                    // the whole run.
                    val adSelectorConfig = config.adSelectorConfigs[selector.type.id]

                    if (adSelectorConfig == null) {
                        onError(cause = null, ctx = null, error = SdkError(code = SelectionErrorCode.INVALID_CONFIG))
                        logInfo("startSelection() - AdSelectorConfig is null. - Exit")
                        // Returns from startSelection itself, not just this forEach step, so any
                        // later selectors are never tried.
                        return
                    }

                    val rules = adSelectorRegistry.createRules(adSelectorConfig)
                    // Bidding rules are built only for selector types flagged as using bidding;
                    // the others get null.
                    val biddingRules = if (selector.type.usesBidding) {
                        adSelectorRegistry.createBiddingRules(
                            adSelectorConfig = adSelectorConfig,
                            adUnit = adUnit,
                            adapters = adapters,
                            scope = taskExecutorService,
                        )
                    } else null

                    // Carries the ids and the context that onResult and triggerLoadFail read back
                    // by key. The selectorId entry is what enables selector-finished telemetry.
                    val executionContext = ExecutionContext(
                        mapOf(
                            "selectionId" to selectionId,
                            "selectorId" to selector.id,
                            "controllerContext" to controllerContext,
                        )
                    )

                    try {
                        // Each selector gets its own time limit. When it runs out, withTimeout
                        // throws TimeoutCancellationException inside this try, not a normal
                        // result.
                        withTimeout(selector.timeoutMillis.milliseconds) {

                            selectionCount += 1

                            Analytics.trackEvent("numberOfSelectionsFor", selectionCount, adUnit.format)
                            MediationTracker.recordMediator(adapters, adUnit)
                            
                            val reason = selector.select(
                                activity = activity,
                                config = config,
                                adapters = adapters,
                                rules = rules,
                                biddingRules = biddingRules,
                                adStorageController = adStorageController,
                                appService = appServices,
                                controllerContext = controllerContext,
                            )

                            // This runs for every selector that returns, so a run with two
                            // selectors calls onResult twice on the same controller context.
                            onResult(
                                result = reason,
                                ctx = executionContext,
                            )
                        }
                    } catch (cause: Throwable) {

                        when(cause) {
                            is TimeoutCancellationException -> {
                                // Timeouts go to onStart, which reports TIMEOUT. Any other
                                // throwable becomes an UNKNOWN error that wraps the cause.
                                onStart(executionContext)
                            }
                            else -> {
                                onError(
                                    cause = cause,
                                    ctx = executionContext,
                                    error = SdkError(
                                        code = SelectionErrorCode.UNKNOWN,
                                        throwable = cause,
                                    ),
                                )
                            }
                        }
                    }
                }

                logInfo("startSelection() - Exit")
            }
            is Result.Failure -> {
                // A config failure fails the run before any selector is built. The telemetry uses
                // the id already made for this run, with the error code normalized through
                // ErrorMapper.
                val sdkError = result.error
                appServices.lifecycleTelemetry.track(
                    AnalyticsEvents.create(
                        eventType = "int-selection-start-failed",
                        adUnit = adUnit,
                        selectionId = controllerContext.selectionId,
                        errorCode = ErrorMapper.toNormalizedErrorCode(sdkError)
                    )
                )

                // ctx is null here, so triggerLoadFail cannot fail the controller context and only
                // the stored listener gets the error.
                onError(
                    cause = null,
                    ctx = null,
                    error = sdkError,
                )
                yc.a_2.a.q("${adUnit.toString()} SelectorController startSelection() - ConfigError: ${sdkError.code.id} - Exit")
            }
        }
    }

    /**
     * When stopped, only the flag is set. The activity and listener given here are not stored, so
     * a replay uses whatever setActivity and an earlier run left behind.
     */
    override suspend fun startSelectionWhenStarted(
        activity: Activity,
        listener: AdResultListener
    ) {

        logInfo("startSelectionWhenAppInStartedState()")

        if (appLifecycleProvider.isStarted()) {

            startSelection(activity, listener)

        } else {

            pendingSelection = true
        }
    }

    /**
     * Only flushes the optimizer. A running selector coroutine is not cancelled by this call.
     */
    override fun cancelActiveSelection() {
        yieldOptimizer?.flush()
    }

    /**
     * Clears the running flag first, maps the FinishReason to a completion or a typed failure, and
     * always releases the controller context at the end.
     */
    override fun onResult(
        result: FinishReason?,
        ctx: ExecutionContext?,
    ) {

        val isAppStarted = appLifecycleProvider.isStarted()
        logInfo("onComplete(result: $result, isAppStarted: $isAppStarted) - Enter")
        componentRunningController.setRunning(false)

        // Expects the controllerContext key set by startSelection before it calls this.
        val selectionWorkflow = ctx?.getValue("controllerContext") as SelectorControllerContext

        when(result) {

            FinishReason.FINISHED_FILL -> {
                selectionWorkflow.complete(taskExecutorService)
            }
            // An interrupted run fails with INTERRUPTED only if no replay is pending. When
            // onAppStop has already set pendingSelection, the context is released without a
            // failure, leaving the replay to deliver a result.
            FinishReason.FINISHED_INTERRUPTED -> {
                yc.a_2.a.q("$adUnit SelectorController onComplete() - Finished by outside interruption (app background etc).")

                if (!pendingSelection) {

                    val error = SdkError(
                        code = SelectionErrorCode.INTERRUPTED
                    )

                    selectionWorkflow.fail(taskExecutorService, error)
                }
            }
            else -> {
                // For example, FINISHED_NO_FILL becomes NO_FILL and NO_ADAPTERS becomes
                // MISSING_ADAPTERS. Any reason not listed, including null, becomes UNKNOWN.
                val errorCode = when(result) {
                    FinishReason.FINISHED_NO_FILL -> SelectionErrorCode.NO_FILL
                    FinishReason.FINISHED_TIMEOUT -> SelectionErrorCode.TIMEOUT
                    FinishReason.NO_ADAPTERS -> SelectionErrorCode.MISSING_ADAPTERS
                    FinishReason.INVALID_CONFIG -> SelectionErrorCode.INVALID_CONFIG
                    else -> SelectionErrorCode.UNKNOWN
                }

                val error = SdkError(
                    code = errorCode
                )

                selectionWorkflow.fail(taskExecutorService, error)
            }
        }

        // Released after complete or fail, so each path above reaches this release exactly once.
        selectionWorkflow.release()

        logInfo("onComplete() - Exit")
    }

    override fun onProviderImpression(adProviderId: String) {
        yieldOptimizer?.notifyAdClosed(adProviderId)
    }

    override fun onProviderClicked(adProviderId: String) {
        yieldOptimizer?.notifyAdClosed(adProviderId)
    }

    override fun onProviderExpired(adProviderId: String) {
        yieldOptimizer?.releaseProvider(adProviderId)
    }

    /**
     * Answers false at once when no run has been delegated to an optimizer. Otherwise the
     * optimizer decides and calls onProcessed itself.
     */
    override fun isProviderReady(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        val optimizer = yieldOptimizer
        if (optimizer == null) {
            onProcessed.invoke(false)
        } else {
            optimizer.checkProviderReady(adProviderId, onProcessed)
        }
    }

    override fun onProviderRevenue(adProviderId: String, revenue: BigDecimal) {
        yieldOptimizer?.recordRevenue(adProviderId, revenue)
    }

    /**
     * Called for selector timeouts. It reports TIMEOUT as the finish reason and error code.
     */
    override fun onStart(ctx: ExecutionContext?) {

        logInfo("onTimeout()")

        val error = SdkError(
            code = SelectionErrorCode.TIMEOUT
        )

        triggerLoadFail(
            ctx = ctx,
            finishReason = FinishReason.FINISHED_TIMEOUT,
            error = error
        )
    }

    override fun onError(
        cause: Throwable?,
        ctx: ExecutionContext?,
        error: SdkError?,
    ) {

        logInfo("onFailure(${cause?.message})")
        yc.a_2.a.b(cause)

        // Uses the given error when there is one. Otherwise it wraps the cause in an UNKNOWN
        // error, so a null error and a null cause still produce a failure.
        val sdkError = error ?: SdkError(
            code = SelectionErrorCode.UNKNOWN,
            throwable = cause,
        )

        triggerLoadFail(
            ctx = ctx,
            finishReason = FinishReason.FINISHED_FAIL,
            error = sdkError,
        )

        // Only a real throwable is reported as a non-fatal crash; config errors with no cause are
        // not.
        cause?.let { reportNonFatalCrash(cause) }
    }

    protected suspend fun restartSelectionAfterDelay(adUnits: AdUnits, activity: Activity, listener: AdResultListener?, error: SdkError) {

        logInfo("restartSelectionAfterDelay() - Entry")

        // A delay is possible only when the config loads and the unit defines retryDelay. Without
        // it, the error goes straight to the listener and no retry happens.
        val taskDelay = appServices.configService.getConfig()
            .getOrNull()
            ?.getAdUnit(adUnit)
            ?.retryDelay
        logInfo("restartSelectionAfterDelay() - delay: $taskDelay")

        if (taskDelay == null) {
            listener?.onError(error)

            logInfo("restartSelectionAfterDelay() - Exit")
            return
        }

        // Suspends for retryDelay and then runs a full startSelection, including the duplicate
        // check and a new selection id.
        delay(taskDelay)

        startSelection(activity, listener)

        logInfo("restartSelectionAfterDelay() - Exit")
    }

    /**
     * Shared failure path for timeouts and errors. It clears the running flag, records telemetry
     * when it can, fails and releases the context, and notifies the stored listener.
     */
    private fun triggerLoadFail(
        ctx: ExecutionContext?,
        finishReason: FinishReason,
        error: SdkError,
    ) {

        logInfo("triggerLoadFail() - Entry")
        componentRunningController.setRunning(false)

        val selectionWorkflow: SelectorControllerContext?
        val selectionId: Long?

        selectionWorkflow = ctx?.getValue("controllerContext") as? SelectorControllerContext
        // Each lookup uses a safe cast, so a missing or wrongly typed entry becomes null instead
        // of throwing.
        selectionId = ctx?.getValue("selectionId") as? Long
        var selectorId: String?
        if (ctx != null) {
            selectorId = ctx?.getValue("selectorId") as? String
        } else {
            selectorId = null
        }

        // Telemetry needs both ids. A ctx from the yield optimization path has no selectorId, so
        // it records nothing here.
        if (ctx != null && selectionId != null && selectorId != null) {

            appServices.lifecycleTelemetry.track(
                AnalyticsEvents.create(
                    eventType = "int-selector-finished",
                    adUnit = adUnit,
                    selectionId = selectionId,
                    reason = finishReason.reason
                )
            )
        }

        selectionWorkflow?.fail(taskExecutorService, error)
        selectionWorkflow?.release()

        // The stored listener is told as well, so a listener also held by the context may receive
        // the same error twice.
        adsLoadCallback?.onError(error)

        logInfo("triggerLoadFail() - Exit")
    }

    private fun reportNonFatalCrash(cause: Throwable) {
        taskExecutorService.scope.launch {
            // The crash-reporting flag is read from the config asynchronously. A failed config
            // load counts as disabled.
            val canReport = appServices.configService.getConfig()
                .getOrNull()
                ?.nonFatalCrashReportingEnabled ?: false

            if (canReport) {
                logDebug("reportNonFatalCrash() - Invoked")
                Analytics.reportNonFatal(throwable = cause)
            }
        }
    }

    /**
     * A no-op hook. startSelection passes true for bid auction runs and false for yield-optimized
     * ones.
     */
    protected open fun setSelectionActive(active: Boolean) = Unit

    @VisibleForTesting
    fun createSelectionId(activity: Activity): Long {

        val sharedPreferences = activity.getSharedPreferences("O7SelectionIdBase", Context.MODE_PRIVATE)

        // The format ordinal picks the high digits. For example, ordinal 2 gives (2 + 1) ×
        // 100,000,000 = 300,000,000.
        val selectionIdMultiplier = (adUnit.format.ordinal + 1) * 10.0.pow(8).toInt()
        // One counter stored under a single key serves every ad unit and format that use this
        // preferences file.
        val storedIdSuffix = sharedPreferences.getLongSafe("selectionId", 0L)
        // The first run starts from a random value below 10,000,000. Later runs add one, so a
        // stored 5,000,000 becomes 5,000,001.
        val selectionIdCounter = if (storedIdSuffix == 0L) {
            Random().nextInt(10.0.pow(7).toInt()).toLong()
        } else {
            storedIdSuffix + 1
        }

        // apply writes asynchronously. The returned id does not wait for the write to reach disk.
        val selectionIdCounterEditor = sharedPreferences.edit()
        selectionIdCounterEditor.putLong("selectionId", selectionIdCounter)
        selectionIdCounterEditor.apply()

        // Continuing the example, 5,000,001 + 300,000,000 gives the id 305,000,001.
        val selectionId = selectionIdCounter + selectionIdMultiplier
        logInfo("createSelectionId() - selectionId: $selectionId")

        return selectionId
    }

    /**
     * Initializes an adapter only when it is an AdProcessor and its provider id is listed in the
     * loaded NameRegistry names. Nothing happens until the registry has loaded.
     */
    private fun setTestModeIfNeeded(
        abstractAdapters: List<AdAdapter>,
        activity: Activity,
    ) {
        logWarning("setTestModeIfNeeded(${NameRegistry.isLoaded})")

        if (NameRegistry.isLoaded) {

            abstractAdapters.forEach { adapter ->

                if (adapter is AdProcessor) {

                    if (NameRegistry.names.contains(adapter.adapterConfig.provider.id)) {

                        adapter.initialize(activity)
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier activity. Replays always use the most recent one set.
     */
    override fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Read when the next run builds its controller context. A change has no effect on a run
     * already in progress.
     */
    override fun setCustomParameters(parameters: Map<String, Any>?) {
        customParameters = parameters
    }

    /**
     * Turns the raw config into the entry for this unit. A missing unit becomes MISSING_AD_UNIT,
     * and a conversion exception becomes PARSE_FAILED.
     */
    private suspend fun getConfig(): Result<NavidAdConfig.AdUnitConfig> {
        logDebug("getConfig")

        return appServices.configService.getConfig().let { result ->

            when (result) {

                is Result.Success -> {

                    val config = try {
                        val cfg = result.value.toNavidAdConfig()
                        // Ids match without regard to case, and the first match wins if the list
                        // holds duplicates.
                        cfg.adUnits.firstOrNull {
                            it.id.equals(adUnit.id, ignoreCase = true)
                        }?.let { cfg ->
                            Result.Success(cfg)
                        } ?: Result.Failure(
                            SdkError(
                                code = SelectionErrorCode.MISSING_AD_UNIT
                            )
                        )
                    } catch (cause: Exception) {

                        // Only Exception subtypes are caught here, so an Error thrown during
                        // conversion still propagates.
                        Result.Failure(
                            SdkError(
                                code = ConfigErrorCode.PARSE_FAILED,
                                throwable = cause,
                            )
                        )
                    }

                    config
                }
                is Result.Failure -> {
                    // A new Failure is built around the same error, since the success type differs
                    // from the raw config result.
                    Result.Failure(result.error)
                }
            }
        }
    }

    /**
     * Every message carries the class tag and the ad unit, so logs from several controllers can be
     * told apart.
     */
    private fun logInfo(msg: String) {

        yc.a_2.a.componentLogger("core").a("[BaseAdSelectorController] $adUnit $msg")
    }

    private fun logDebug(msg: String) {

        yc.a_2.a.itemLogger("core").a("[BaseAdSelectorController] $adUnit $msg")
    }

    private fun logWarning(msg: String) {

        yc.a_2.a.itemLogger("core").q("[BaseAdSelectorController] $adUnit $msg")
    }

    companion object
}
