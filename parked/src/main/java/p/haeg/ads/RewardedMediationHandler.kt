/*
 * Sits between the LevelPlay rewarded ad and the publisher's listener, which is read from the
 * mediation params. RewardedListener2 receives each SDK callback, reports it through the inherited
 * state listener, reporter and event bus, and then forwards it. On load or info change, the
 * handler caches the LevelPlayAdInfo and starts a coroutine, the winner load, which wraps the
 * cached ad in an AdListener and forwards it, but only while the cached network matches.
 * rewardFlag lets one reward through until reset, and displayedFlag controls close handling and
 * the reflective display call. When SdkCore reports a not-verify reason, callbacks take a shorter
 * path that skips caching and the winner load.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedMediationHandler(mediationParams: MediationRewardParams) :
    AdWrapperBase<LevelPlayRewardedAd>(mediationParams) {

    /**
     * Set when a reward is forwarded, so later onAdRewarded calls are dropped; cleared by reset()
     * and at the start of launchWinnerLoad.
     */
    private val rewardFlag = AtomicBoolean(false)
    /**
     * Set only by notifyShown and cleared only by reset(); while false, verified closes are
     * dropped and onBlockedCallback runs the reflective display call.
     */
    private val displayedFlag = AtomicBoolean(false)

    /**
     * Every forward goes through a safe call, so a null listener only skips forwarding to the
     * publisher.
     */
    private var listener: LevelPlayRewardedAdListener? = null
    private var loadJob: Job? = null
    private var config: AdConfigProvider? = null
    /**
     * Info from the latest load, info change or restarted display; isSameAdNetwork compares
     * adNetwork values against it.
     */
    private var adInfo: LevelPlayAdInfo? = null

    init {
        loadConfig()
        LevelPlayImpressionTracker.registerListener(scope, eventBus)
        BiddingDataHelper.prepare(AdFormat.REWARDED)
        listener = mediationParams.listener as LevelPlayRewardedAdListener
        setupHandler()
    }

    /**
     * Cancels any running winner load before the base reset, then clears both flags and the cached
     * info, so the next load starts with no reward passed and nothing displayed.
     */
    override fun reset() {
        cancelLoadJob()
        super.reset()
        rewardFlag.set(false)
        displayedFlag.set(false)
        adInfo = null
    }

    override fun onPrepare() {

    }

    override fun onRelease() {

    }

    /**
     * When no job is running, this only clears the field.
     */
    fun cancelLoadJob() { loadJob?.cancel(); loadJob = null }

    override fun getSdkListener(): LevelPlayRewardedAdListener = getRewardedListener()

    override fun getRewardedListener(): LevelPlayRewardedAdListener = rewardedListener

    /**
     * Declared after the init block, so Kotlin initialises it only after init has run; both
     * listener getters return this one instance.
     */
    private val rewardedListener = RewardedListener2(this)

    /**
     * The safe cast leaves config null when the registry returns another type; reportAdInfo then
     * builds no extractor, and invokeDisplayReflectively passes md 3.
     */
    fun loadConfig() {
        config = AdManagerRegistry.getInstance()
            .getAdNetworkConfig(AdSdk.LEVELPLAY, AdFormat.REWARDED) as? AdConfigProvider
    }

    // Looks up the ad info object behind the ad and invokes its display method by reflection.
    fun invokeDisplayReflectively() {
        // When create or getResult yields null, no method is looked up or invoked.
        SafeRunner.run {
            EndCardDialogFactory.create(
                type = AdObjectType.LEVELPLAY_INFO,
                inputView = LevelPlayAdInfo::class.java,
                adObject = adRef.get(),
                md = config?.getConfigDetails()?.md ?: 3
            )?.getResult()?.let { result ->
                result.javaClass.getDeclaredMethod(BiddingDataHelper.getMethodName()).run {
                    // getDeclaredMethod finds non-public methods declared on the result's own
                    // class, so access checks are turned off before the call.
                    isAccessible = true
                    invoke(result)
                }
            }
        }
    }

    override fun onSessionStart() {

    }

    /**
     * Base reload first, then the same config and bidding setup that init performs.
     */
    override fun reloadConfig() { super.reloadConfig(); loadConfig(); BiddingDataHelper.prepare(AdFormat.REWARDED) }

    override fun handleBlockReasons(reasons: Array<AdBlockReason>?) { onBlockedCallback(reasons) }

    /**
     * The base handling always runs; the reflective display follows only while notifyShown has not
     * yet set displayedFlag.
     */
    fun onBlockedCallback(adBlockReasons: Array<AdBlockReason>?) {
        super.handleBlockReasons(adBlockReasons)
        if (displayedFlag.get()) return
        invokeDisplayReflectively()
    }

    /**
     * Besides building the wrapper, this stores the ad's unit id in adUnitId.
     */
    override fun createAdWrapper(view: LevelPlayRewardedAd, creativeId: String?, excludedData: Any?): AdListener =
        AdListener(AdSdk.LEVELPLAY, view, AdFormat.REWARDED, adUnitId = view.adUnitId.also { adUnitId = it })

    fun isSameAdNetwork(adInfoOnDisplay: LevelPlayAdInfo): Boolean = adInfoOnDisplay.adNetwork == adInfo?.adNetwork

    override fun cleanup() { super.cleanup(); cancelLoadJob() }

    /**
     * Wraps the publisher's rewarded listener and reports the ad's events before forwarding them.
     */
    private inner class RewardedListener2(
            private val handler: RewardedMediationHandler
    ) : LevelPlayRewardedAdListener {

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            handler.getAdStateListener()?.onAdClicked()
            listener?.onAdClicked(adInfo)
        }

        /**
         * With a not-verify reason the close goes straight through; otherwise a close that arrives
         * before notifyShown is dropped and the publisher never receives it.
         */
        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            if (SdkCore.instance.getAdNotVerifyReason() != null) {
                listener?.onAdClosed(adInfo)
                return
            }
            if (!displayedFlag.get()) return

            handler.getAdStateListener()?.onAdClosed()
            // The publisher's close is held until one of these events fires, then delivered on the
            // Main dispatcher.
            eventBus?.runOnEvents(
                    arrayOf(
                            AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                            AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                            AdEvent.ON_AD_BLOCKED,
                            AdEvent.ON_AD_CLOSED
                    )
            ) {
                // Whatever thread the event bus runs this on, the forward and the close event
                // happen on Main, in that order.
                scope.launch(Dispatchers.Main) {
                    listener?.onAdClosed(adInfo)

                    onAdClosedEvent()
                }
            }
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            // A display failure of a blocked ad is hidden from the publisher and fires no event.
            if (isAdBlocked()) return
            listener?.onAdDisplayFailed(error, adInfo)

            onAdDisplayFailedEvent()
        }

        /**
         * Example: loaded on network A, then displayed on A with a loaded holder, and the show is
         * reported at once; displayed on B, the winner load restarts with B's info and the show is
         * reported when that job finishes.
         */
        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            if (SdkCore.instance.getAdNotVerifyReason() != null) {
                notifyShown(adInfo)
                return
            }
            if (loadedAdHolder != null && isSameAdNetwork(adInfo)) {
                notifyShown(adInfo)
            } else {
                startWinnerLoad(adInfo)
            }
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            if (SdkCore.instance.getAdNotVerifyReason() != null) {
                listener?.onAdInfoChanged(adInfo)
                return
            }
            // Handled like a new load, and the new info is cached before the winner load, so the
            // job's network check compares it with itself and passes unless the cache changes
            // first.
            reset()
            adInfo.cacheAdVerificationInfo()
            launchWinnerLoad(adInfo)
            listener?.onAdInfoChanged(adInfo)
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            listener?.onAdLoadFailed(error)
        }

        /**
         * reset and prepareForLoad run on every load; with a not-verify reason the publisher still
         * gets the load, a failure is reported with AdSdk.NONE, and no winner load starts.
         */
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            reset()
            prepareForLoad()
            SdkCore.instance.getAdNotVerifyReason()?.let { reason ->

                handler.run {
                    handleLoaded(adInfo)

                    adReporter?.reportVerificationFailure(
                        AdVerificationFailure(
                            AdFormat.REWARDED,
                            adInfo.adUnitId,
                            adRef?.get(),
                            AdSdk.NONE,
                            null,
                            ahListener,
                            reason
                        )
                    )
                }
                return
            }
            adInfo.cacheAdVerificationInfo()
            launchWinnerLoad(adInfo)
            handleLoaded(adInfo)
        }

        override fun onAdRewarded(
            reward: LevelPlayReward,
            adInfo: LevelPlayAdInfo
        ) {
            if (SdkCore.instance.getAdNotVerifyReason() != null) {
                listener?.onAdRewarded(reward, adInfo)
                return
            }
            // The first unblocked reward is forwarded and sets the flag; a blocked reward is
            // dropped without setting it.
            if (!isAdBlocked() && !rewardFlag.get()) {
                rewardFlag.set(true)
                listener?.onAdRewarded(reward, adInfo)
            }
        }

        private fun notifyShown(adInfo: LevelPlayAdInfo) {
            // Set first, so a close arriving after this point is no longer dropped.
            displayedFlag.set(true)

            adReporter?.reportDisplay()
            handler.getAdStateListener()?.let {
                // The extractor is rebuilt only when a state listener is present.
                reportAdInfo()
                it.onAdDisplayed(adRef.get())
            }
            listener?.onAdDisplayed(adInfo)

            onAdDisplayedEvent()
        }

        private fun LevelPlayAdInfo.cacheAdVerificationInfo() {
            adInfo = this
        }

        private fun handleLoaded(adInfo: LevelPlayAdInfo) {
            listener?.onAdLoaded(adInfo)
            onAdLoadedEvent()
        }

        private fun startWinnerLoad(adInfo: LevelPlayAdInfo) {
            try {
                reset()
                adInfo.cacheAdVerificationInfo()
                // invokeOnCompletion fires whether the job finishes or is cancelled, so the show
                // is reported on Main either way; a null job attaches nothing.
                launchWinnerLoad(adInfo)?.invokeOnCompletion {
                    scope.launch(Dispatchers.Main) {
                        notifyShown(adInfo)
                    }
                }
            } catch (e: Exception) {
                e.log()
                // On an exception only the publisher hears of the display: no flag, report or
                // event.
                listener?.onAdDisplayed(adInfo)
            }
        }

        private fun reportAdInfo() {

            val stateListener = handler.getAdStateListener()
            if (stateListener != null) {
                val adConfig = handler.config
                if (adConfig != null) {

                    val factory = RewardedDataExtractor
                    // The loaded ad is held weakly, so the extractor does not keep it alive.
                    val params = ExtractorParams(
                            WeakReference(handler.loadedAdHolder?.getAd()),
                            stateListener.getAdData().getAdUnitId(),
                            stateListener.getAdData().getNetworkName(),
                            adConfig,
                            null
                    )
                    handler.dataExtractor = factory.create(params)
                }
            }
        }
    }

    /**
     * Each ensureActive ends the job at that step once cancelLoadJob cancels it; the returned job
     * is the one stored in loadJob.
     */
    private fun launchWinnerLoad(adInfo: LevelPlayAdInfo): Job? {
        rewardFlag.set(false)
        SafeRunner.run {
            loadJob = scope.launch {
                if (!isSameAdNetwork(adInfo)) return@launch
                ensureActive()
                val adNetwork = adInfo.adNetwork
                var adListener: AdListener? = null
                // Without a cached ad, adListener stays null and forwardAdResult receives null ad
                // and listener.
                adRef.get()?.let { cachedAd ->
                    adListener =
                            createAdWrapper(cachedAd, null, null).apply {
                                setInstanceId(adInfo.instanceId)
                                setAdData(BiddingDataHelper.extractAdData(adInfo))
                            }
                }

                ensureActive()
                forwardAdResult(adRef.get(), adListener, adNetwork)

                ensureActive()
                if (!matchesFormat(loadedAdHolder, AdFormat.REWARDED)) {
                    attachAdStateListener(loadedAdHolder.getAdStateListener())
                    // The auction id of the info becomes the ad unit key before the state listener
                    // hears of the load.
                    adUnitKey = adInfo.auctionId
                    getAdStateListener()?.onAdLoaded(loadedAdHolder.getAd())
                }
            }
        }
        return loadJob
    }

}
