package p.haeg.ads

import android.view.ViewGroup
import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.adapter.AdQualityAdapterManager
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.ConfigurationStore
import com.mibefen.sdk.configuration.TimeLimitConfig
import com.mibefen.sdk.engine.AdResult
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.clickthreshold.ClickThreshold
import com.mibefen.sdk.engine.features.limitfullscreenad.timelimit.highcpm.HighCpmLimiter
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import com.mibefen.sdk.engine.listeners.AHRewardedAdDisplayListener
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object MibeFenCore {

    // Core SDK state
    var initCompleteListener: OnMibeFenInitializationCompleteListener? = null
    var sessionCounter = 0
    var pimpEnabled = false
    var analysisEnabled = false

    var rewardedDisplayListener: AHRewardedAdDisplayListener? = null
    var configuration: AHSdkConfiguration? = null
        private set

    private var debugEnabled = false
    var initState = InitState.NotInitialized
        private set

    var geBlockMissing = false
        private set

    // Ad references for tracking
    val adReferences = AdReferences<AdReference>()

    /**
     * Manager used for direct mediation ads handling.
     */
    var adQualityManager = AdQualityAdapterManager()


    // Configuration values
    val expSampleEnabled: Boolean by lazy {
        // Evaluated once, on first access: a debug flag turned on later does not change it. An
        // absent "exp_sample" value reads as 0f.
        !wasTurnedOnFromSettings() &&
        ClassChecker.isSampled(
            KeyValueStore.instance().getFloat("exp_sample", 0f)
        )
    }

    /**
     * Created on first access.
     */
    private val pimpTracker: FullscreenLimiter by lazy { FullscreenLimiter() }
    private val clickThreshold: ClickThreshold by lazy { ClickThreshold() }
    private val highCpmLimit: HighCpmLimiter by lazy { HighCpmLimiter() }

    // Protocol and priority maps
    private var adSdkProtocols: MutableMap<AdSdk, AdQualityAdNetworkProtocol> = mutableMapOf()
    private var priorityByAdSdk: Map<AdSdk, PriorityLevel> = emptyMap()

    // Ad format enablement flags
    private val formatEnabled: MutableMap<AdFormat, Boolean> by lazy {
        mutableMapOf(
            AdFormat.INTERSTITIAL to false,
            AdFormat.REWARDED to false
        )
    }

    // Time limits configuration
    private val timeLimits: Map<AdFormat, TimeLimitConfig> by lazy {
        // Interstitial gets 20 and rewarded gets 40 appended to their configs. The map is built
        // once, on first access.
        mapOf(
            AdFormat.INTERSTITIAL to TimeLimitConfig(AdFormat.INTERSTITIAL).appendConfig(20),
            AdFormat.REWARDED to TimeLimitConfig(AdFormat.REWARDED).appendConfig(40)
        )
    }

    // Event bus for internal communication
    var configCache = EventBus(AppScopes.scope())
        private set

    // Error callbacks
    private val uncaughtHandler: AdAdapterCreationParamsFactory.ErrorCallback =
        object : AdAdapterCreationParamsFactory.ErrorCallback {
            override fun onError(exception: Throwable) {
                // The throwable is wrapped in an Exception before it is reported.
                CrashReporter.report(java.lang.Exception(exception))
            }

            override fun onClear() {
                CrashReporter.send(null)
            }
        }

    // SDK callback for initialization
    private val sdkCallback = object : MessageBuilder {
        // A null result is ignored. Every non-null result, including ones not handled below, marks
        // init as finished.
        override fun onInitResult(result: InitResult?) {
            if (result != null) {
                SdkStatus.onInitFinished()
                when (result) {
                    InitResult.SUCCESS -> {
                        ForegroundActivityManager.startTracking(true)
                        // Set before the reloads below, so code they trigger already sees a
                        // succeeded state.
                        initState = InitState.InitializationSucceeded
                        loadConfiguration()
                        loadDebugFlag()
                        refreshLimiters()
                        AdManagerRegistry.obtain(false).execute { runVerification() }
                        resetCaches()
                        clearAdReferences()
                        uncaughtHandler.onClear()
                        DoInitJob.instance().start()
                        TimeLimitManager.load(Dispatchers.Main)
                        // The listener only hears success when mediation is integrated. It is
                        // cleared right after, so it fires at most once.
                        ClassChecker.post {
                            if (adQualityManager.isMediationIntegrated()) {
                                initCompleteListener?.onSuccess()
                                initCompleteListener = null
                            }
                        }

                        // Lets a return to foreground restart initialization.
                        configCache.subscribe(
                            AdEvent2.APP_ON_FOREGROUND,
                            MibeFenCore::reloadInternalResourcesIfWasInBackground
                        )
                    }
                    // A periodic success only restores the state and drops stored references;
                    // configuration, limiters and caches are not reloaded.
                    InitResult.SUCCESS_PERIODIC -> {
                        initState = InitState.InitializationSucceeded
                        clearAdReferences()
                    }
                    // On a final failure the listener is dropped without being called.
                    InitResult.FAILURE_AND_STOP -> {
                        initState = InitState.InitializationFailed
                        ClassChecker.post {
                            initCompleteListener = null
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Registers a protocol for a custom AdSdk.
     * 
     * @param customAdSdk The AdSdk enum value being registered
     * @param adQualityAdNetworkProtocol The protocol implementation for the AdSdk
     */
    internal fun registerAdSdkProtocol(customAdSdk: AdSdk, adQualityAdNetworkProtocol: AdQualityAdNetworkProtocol) {
        // Replaces any protocol already registered for the same AdSdk. VIBER_EXCHANGE also
        // registers a new handler on every call.
        adSdkProtocols[customAdSdk] = adQualityAdNetworkProtocol
        if (customAdSdk == AdSdk.VIBER_EXCHANGE) {
            AdapterRegistry.register(ViberExchangeHandler())
        }
    }

    // Public API methods

    /**
     * Removes banner views from the mapping system.
     * 
     * @param listOfViews Container views with the banner ads
     */
    internal fun removeBannerViews(listOfViews: List<ViewGroup>) {
        adQualityManager.removeBannerViews(listOfViews)
        adReferences.removeBannerViews(listOfViews)
    }



    /**
     * Removes the reference kept for an ad by its string identifier.
     * 
     * @param adId The string identifier of the ad
     * @param adFormat The format of the ad
     */
    internal fun removeAdByKey(adId: String?, adFormat: AdFormat) {
        // A null id is a no-op.
        adId ?: return
        if (adQualityManager.isMediationIntegrated()) {
            adQualityManager.directMediationAdReferences.removeByKey(adId, adFormat)
        } else {
            adReferences.removeByKey(adId, adFormat)
        }
    }

    /**
     * Retrieves the analysis result for an ad using its object reference.
     * 
     * Uses the direct mediation references when mediation is integrated, otherwise the
     * standard references.
     * 
     * @param adObject The ad object to analyze (can be a string identifier or ad object)
     * @param adFormat The format of the ad to analyze
     * @return An [AdResult] containing the analysis result for the specified ad
     * 
     * @see com.mibefen.sdk.engine.AdResult for details about the returned result
     */
    fun getAdResult(adObject: Any?, adFormat: AdFormat): AdResult {
        // A null ad gives an UNKNOWN result. With mediation integrated, strings and ad objects go
        // through the same lookup. Otherwise a String is treated as a key.
        return adObject?.let {
            if (adQualityManager.isMediationIntegrated()) {
                adQualityManager.directMediationAdReferences.getResult(adObject, adFormat)
            } else {
                if (adObject is String) {
                    adReferences.getResultByKey(adObject, adFormat)
                } else {
                    adReferences.getResult(adObject, adFormat)
                }
            }
        } ?: AdResult(AdStateResult.UNKNOWN)
    }

    /**
     * Removes a specific ad from the mapping system.
     * 
     * @param adObject The ad object to remove
     * @param adFormat The format of the ad to remove
     */
    internal fun removeAd(adObject: Any?, adFormat: AdFormat) {
        adObject ?: return
        // Banners are also removed from BannerRegistry. The ad is removed from both reference
        // stores whether or not mediation is integrated.
        if (adFormat == AdFormat.BANNER) {
            BannerRegistry.remove(adObject)
        }
        adQualityManager.removeAd(adFormat, adObject)
        adReferences.remove(adFormat, adObject)
    }

    /**
     * Stores the initialization listener and hands it over to the listener notifier.
     * 
     * @param listener Listener implementation to be notified of completion
     */
    private fun setListenerAndNotify(listener: OnMibeFenInitializationCompleteListener?) {
        initCompleteListener = listener
        InitListenerNotifier.notifyListener()
    }

    /**
     * Returns the debug flag.
     */
    fun wasTurnedOnFromSettings(): Boolean {
        return debugEnabled
    }

    /**
     * Applies the publisher configuration and its debug flag.
     * 
     * @param publisherConfig Configuration object to apply
     */
    internal fun applyConfiguration(publisherConfig: AHSdkConfiguration) {
        this.configuration = publisherConfig
        // A missing debug section counts as debug off.
        debugEnabled = publisherConfig.debug?.isDebug ?: false
    }

    /**
     * Loads MibeFen SDK configuration from configuration module.
     */
    private fun loadConfiguration() {
        // A null load keeps the previous configuration.
        ConfigurationStore.load()?.let { result ->
            configuration = result
        }
    }

    private fun initialize(initCompleteListener: OnMibeFenInitializationCompleteListener?) {
        this.initCompleteListener = initCompleteListener
        // Start the SDK initialization process that will complete asynchronously
        SdkSettingsHolder.init(
            Dispatchers.Main,
            Dispatchers.Default,
            sdkCallback
        )
    }

    /**
     * Starts the MibeFen SDK initialization process.
     * 
     * @param fileCacheTTL Duration passed to the time limit and vitals components
     */
    internal fun startSdk(fileCacheTTL: Long, listener: OnMibeFenInitializationCompleteListener?) {
        // Set first so getNotVerifyReason reports initialization in progress during the whole
        // startup.
        initState = InitState.Initializing

        // True when the "ge_bl_exist" key is absent; sendPimpEventIfNeeded then sends its event
        // whatever the log setting.
        geBlockMissing = !KeyValueStore.instance().contains("ge_bl_exist")

        onFlagChanged()
        AdTools.start(Dispatchers.Main)
        SdkStatus.startSession()
        // Installing the default uncaught-exception handler is handed to the activity tracker
        // instead of being done here.
        ActivityTracker.instance().register(ReportsRunnable {
            Thread.setDefaultUncaughtExceptionHandler(
                AdAdapterCreationParamsFactory(uncaughtHandler)
            )
        })
        TimeLimitManager.start(fileCacheTTL)
        AdNetworkVitalsFlow.start(fileCacheTTL)

        // Stores the listener, then starts initialization, which completes later through
        // sdkCallback.
        initialize(listener)
        
        ANRWatchdog.start()
    }

    /**
     * Callback when a feature flag changes. Currently does nothing.
     */
    private fun onFlagChanged(turnedOn: Boolean = false) {
    }



    /**
     * Retrieves priority level for a particular ad SDK.
     * 
     * @param adSdk The ad SDK to check
     * @return Priority level, or PriorityLevel.NORMAL if unknown
     */
    @JvmStatic
    fun getAdSdkPriority(adSdk: AdSdk?): PriorityLevel {
        // Null or unlisted SDKs get NORMAL. The map stays empty until refreshPriorities runs.
        return adSdk?.let {
            priorityByAdSdk[adSdk] ?: PriorityLevel.NORMAL
        } ?: PriorityLevel.NORMAL
    }

    /**
     * Retrieves time limits configuration for all formats.
     * 
     * @return Map of time limits configuration by format
     */
    fun getTimeLimitsMap(): Map<AdFormat, TimeLimitConfig> {
        return timeLimits
    }

    /**
     * Checks if a specific ad format is enabled.
     * 
     * @param adFormat The ad format to check
     * @return `true` if format is enabled, `false` otherwise
     */
    fun isFormatEnabled(adFormat: AdFormat) : Boolean {
        // Formats missing from the map count as disabled; only interstitial and rewarded start
        // with an entry, both false.
        return formatEnabled[adFormat] ?: false
    }

    /**
     * Enables or disables a specific ad format.
     * 
     * @param adFormat The ad format to enable/disable
     * @param enabled `true` to enable, `false` to disable
     */
    fun setFormatEnabled(adFormat: AdFormat,  enabled: Boolean) {
        formatEnabled[adFormat] = enabled
        // Limiters and priorities are recomputed after every change.
        refreshLimiters()
    }

    /**
     * Retrieves protocols for all ad SDKs.
     * 
     * @return Map of ad SDK protocols
     */
    fun getAdSdkProtocols() : Map<AdSdk, AdQualityAdNetworkProtocol> {
        return adSdkProtocols;
    }


    /**
     * Checks if MibeFen SDK initialization has not succeeded.
     * 
     * @return `true` if initialization has not succeeded, `false` otherwise
     */
    fun isInitNotSucceeded(): Boolean {
        // True in every state but succeeded, including while initializing.
        return initState != InitState.InitializationSucceeded;
    }

    /**
     * Removes all cached ad references.
     */
    private fun clearAdReferences() {
        adQualityManager.directMediationAdReferences.clear()
        adReferences.clear()
    }

    /**
     * Gets the not analyzed reason for direct mediation.
     * 
     * This method determines the reason why an ad was not analyzed based on
     * the current SDK initialization state.
     * 
     * @return [DirectMediationAdNotVerifyReason] explaining why the ad was not analyzed,
     *         or `null` if initialization succeeded
     */
    fun getNotVerifyReason(): DirectMediationAdNotVerifyReason? {
        // The when covers every state, so a new InitState value needs its own branch here.
        return when (initState) {
            InitState.NotInitialized -> DirectMediationAdNotVerifyReason.NOT_ANALYZED_SDK_NOT_INITIALIZED
            InitState.Initializing -> DirectMediationAdNotVerifyReason.NOT_ANALYZED_INITIALIZATION_IN_PROGRESS
            InitState.InitializationFailed -> DirectMediationAdNotVerifyReason.NOT_ANALYZED_POLICY_UNAVAILABLE
            InitState.InitializationSucceeded -> null
        }
    }

    /**
     * Sends a PIMP event when the ge_bl flag is missing or PIMP logging is enabled.
     */
    fun sendPimpEventIfNeeded() {
        if (geBlockMissing || LogCategoryLogger.isEnabled(LogCategory.PIMP)) {
            // Sent on the Default dispatcher, so the caller is not blocked.
            AppScopes.scope().launch(Dispatchers.Default) {
                MuteController.send(PimpEvent())
            }
        }
    }

    /**
     * Sends the PIMP and UAN events when the check passes.
     */
    private fun runVerification() {
        // Both events are sent only when the check passes.
        if (ClassChecker.check(MibeFen.getContext(), SdkStatus.getState())) {
            sendPimpEventIfNeeded()
            UanReporter.report()
        }
    }

    /**
     * Restarts initialization unless it is already in progress.
     * 
     * @param isGoingForeground Value delivered with the foreground event
     */
    private fun reloadInternalResourcesIfWasInBackground(isGoingForeground: Boolean?) {
        // Skipped while already initializing. The state is set first, so a second foreground event
        // during this work does not start it again.
        if (initState != InitState.Initializing) {
            initState = InitState.Initializing

            // Settings are re-enabled only when not loaded, expired or invalid; timers are always
            // re-enabled.
            if (needsPolicyRefresh()) {
                SdkSettingsHolder.settings.setEnabled(true)
            }
            SdkSettingsHolder.timers.setEnabled(true)
            // Passes on the listener currently held, which is null once an earlier success or
            // failure has cleared it.
            setListenerAndNotify(initCompleteListener)
            AdTools.start(Dispatchers.Main)
        }
    }

    private fun needsPolicyRefresh(): Boolean {
        // Short-circuits in order: an unloaded policy is never checked for expiry or validity.
        return !SdkSettingsHolder.settings.isLoaded() ||
            SdkStatus.isExpired() ||
            !SdkSettingsHolder.settings.isValid()
    }

    fun getClickThresholdValue(): ClickThreshold {
        return clickThreshold
    }

    fun getHighCpmLimitValue(): HighCpmLimiter {
        return highCpmLimit
    }

    fun getPimpTrackerValue(): FullscreenLimiter {
        return pimpTracker
    }

    fun getUncaughtHandlerValue(): AdAdapterCreationParamsFactory.ErrorCallback {
        return uncaughtHandler
    }

    /**
     * Refreshes all limiter configurations and the ad SDK priorities.
     */
    fun refreshLimiters() {
        // Priorities are refreshed last, after the three limiters.
        pimpTracker.refresh()
        clickThreshold.refresh()
        highCpmLimit.refresh()
        refreshPriorities()
    }

    private fun resetCaches() {
        SessionCache.reset()
        EventCache.reset()
        ReportCache.reset()
    }

    /**
     * Gets the integrated AdQualityAdapterManager for direct mediation support.
     * 
     * @return The AdQualityAdapterManager if integrated, null otherwise
     */
    internal fun getIntegratedAdQualityManager(): AdQualityAdapterManager? {
        // Callers get null unless mediation is integrated.
        return if (adQualityManager.isMediationIntegrated()) {
            adQualityManager
        } else {
            null
        }
    }

    /**
     * Loads debug flag from the settings' debug JSON.
     */
    private fun loadDebugFlag() {
        // With no debug JSON the current flag is kept. A missing "e" key reads as false.
        SdkSettingsHolder.settings.getDebugJson()?.let { jsonObject ->
            debugEnabled = jsonObject.optBoolean("e")
        }
    }

    internal fun refreshPriorities() {
        priorityByAdSdk = SdkSettingsHolder.settings.priorities()
    }

}
