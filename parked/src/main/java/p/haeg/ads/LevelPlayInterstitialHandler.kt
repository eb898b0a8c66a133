/*
 * Wraps a LevelPlay interstitial so the SDK sits between LevelPlay's callbacks and the publisher's
 * own listener from the mediation params. The inner InterstitialListener receives each event and
 * forwards it. On load, display or info change it runs startWinnerProcessing, a coroutine that
 * posts the ad as winner when the current ad network matches the one stored at load. When SdkCore
 * has a notVerifyReason, that step is skipped and events pass straight through. All callbacks
 * share adInfo, isDisplayed and loadJob. Because reset clears all three, callbacks store or
 * restore adInfo after calling it.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handler of LevelPlayInterstitialAd in SDK.
 */
class LevelPlayInterstitialHandler(mediationParams: MediationParams) :
    AdWrapperBase<LevelPlayInterstitialAd>(mediationParams) {

    /**
     * Read only by notifyAdClosed, for the end card display duration; refreshed at construction
     * and on every reload.
     */
    private var mediationConfig: MediationConfig? = null
    /**
     * Job of the latest winner processing; cancelled by reset and onDestroy so a stale run stops
     * at its next ensureActive check.
     */
    private var loadJob: Job? = null
    /**
     * The ad info kept from load or info change; isSameAdNetwork compares against it, and reset
     * sets it back to null.
     */
    private var adInfo: LevelPlayAdInfo? = null
    /**
     * Set true only once display handling finishes and false on reset; it gates onAdClosed and
     * onAdBlocked.
     */
    private val isDisplayed = AtomicBoolean(false)

    private var listener: LevelPlayInterstitialAdListener?

    init {
        loadAdConfig()
        ImpressionTracker.start(coroutineScope, eventBus)
        BiddingDataHelper.markFormat(AdFormat.INTERSTITIAL)
        // The cast is unchecked, so a listener of any other type throws ClassCastException during
        // construction.
        listener = mediationParams.listener as LevelPlayInterstitialAdListener
        initListener()
    }

    private val interstitialListener = InterstitialListener()

    override fun onInit() {

    }

    override fun onReload() {
        super.onReload()
        loadAdConfig()
        BiddingDataHelper.markFormat(AdFormat.INTERSTITIAL)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels after super.onDestroy so no winner processing keeps running on a destroyed
        // handler.
        cancelLoadJob()
    }

    private fun cancelLoadJob() {
        loadJob?.cancel()
        loadJob = null
    }

    override fun reset() {
        // The job is cancelled first so it cannot post a winner against the state being cleared
        // below.
        cancelLoadJob()
        super.reset()
        isDisplayed.set(false)
        adInfo = null
    }

    override fun getInterstitialListener(): LevelPlayInterstitialAdListener {
        return getListenerProxy()
    }

    override fun getListenerProxy(): LevelPlayInterstitialAdListener {
        return interstitialListener
    }


    /**
     * Loads the ad config from the AdManagerRegistry for the LevelPlay ad network and interstitial ad type.
     */
    private fun loadAdConfig() {
        this.mediationConfig =
            (AdManagerRegistry.getInstance().getConfig(AdSdk.LEVELPLAY, AdFormat.INTERSTITIAL) as? MediationConfig)
    }

    // Listens to the LevelPlay interstitial events and forwards them to the publisher's listener.
    private inner class InterstitialListener : LevelPlayInterstitialAdListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            reset()
            onAdLoadedCleanup()
            // With a non-verification reason, the load is forwarded and reported as a result with
            // provider NONE and that reason, and no winner processing runs.
            SdkCore.instance.notVerifyReason?.let { reason ->
                onLoadedInternal(adInfo)
                adContext?.onResult(
                    AdResultData(
                        adFormat = AdFormat.INTERSTITIAL,
                        adUnitId = adInfo.adUnitId,
                        adReference = adRef?.get(),
                        provider = AdSdk.NONE,
                        builder = null,
                        listener = adHandlerListener,
                        reason = reason
                    )
                )
                return
            }
            // Stored after reset and before startWinnerProcessing, because isSameAdNetwork
            // compares against this field. Here it compares the ad info with itself, so the check
            // passes.
            this@LevelPlayInterstitialHandler.adInfo = adInfo
            startWinnerProcessing(adInfo)
            onLoadedInternal(adInfo)
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            listener?.onAdLoadFailed(error)
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            // Display is confirmed at once when verification is off, or when a cached holder
            // exists and the network matches the load. Otherwise winner processing runs first.
            if (SdkCore.instance.notVerifyReason != null) {
                onDisplayedCleanup(adInfo)
            } else {
                if (cachedHolder != null && isSameAdNetwork(adInfo)) {
                    onDisplayedCleanup(adInfo)
                } else {
                    onDisplayedInternal(adInfo)
                }
            }
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            if (shouldIgnoreDisplayFailure()) {
                return
            }
            listener?.onAdDisplayFailed(error, adInfo)
            onAdDisplayFailedInternal()
        }

        /**
         * Marks the ad displayed, then notifies the ad context, the SDK's listener and the
         * publisher in that order.
         */
        private fun onDisplayedCleanup(adInfo: LevelPlayAdInfo) {
            isDisplayed.set(true)
            adContext?.onDisplayed()
            adListener?.onAdDisplayedWith(adRef.get())
            listener?.onAdDisplayed(adInfo)
            onAdDisplayedInternal()
        }

        fun onLoadedInternal(adInfo: LevelPlayAdInfo) {
            listener?.onAdLoaded(adInfo)
            onAdLoadedInternal()
        }

        fun onDisplayedInternal(adInfo: LevelPlayAdInfo) {
            try {
                val loadedAdInfo = this@LevelPlayInterstitialHandler.adInfo
                // reset nulls adInfo, so the loaded value is saved and restored. Without that,
                // isSameAdNetwork inside the job would compare against null and return early.
                reset()
                this@LevelPlayInterstitialHandler.adInfo = loadedAdInfo
                val job = startWinnerProcessing(adInfo)

                // The completion handler also runs after cancellation, and it relaunches on Main
                // before calling listeners. When no job is returned, no display callback is sent
                // from this path.
                job?.invokeOnCompletion {
                    coroutineScope.launch(Dispatchers.Main) {
                        onDisplayedCleanup(adInfo)
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
                // If setup throws, the publisher still gets onAdDisplayed, but isDisplayed stays
                // false.
                listener?.onAdDisplayed(adInfo)
            }
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            adListener?.onAdClicked()
            listener?.onAdClicked(adInfo)
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {

            // With verification off, close is forwarded immediately without checking isDisplayed.
            if (SdkCore.instance.notVerifyReason != null) {
                listener?.onAdClosed(adInfo)
                return
            }
            // A close before display handling has set isDisplayed is dropped, so the publisher
            // receives no onAdClosed for it.
            if (!isDisplayed.get()) {
                return
            }
            adListener?.onAdClosed()
            // The publisher's onAdClosed is sent from the callback handed to eventBus.post with
            // these four events, launched on Main.
            eventBus?.post(
                AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                AdEvent2.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                AdEvent2.ON_AD_BLOCKED,
                AdEvent2.ON_AD_CLOSED,
            ) {
                coroutineScope.launch(Dispatchers.Main) {
                    listener?.onAdClosed(adInfo)
                    onAdClosedInternal()
                }
            }
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            reset()
            this@LevelPlayInterstitialHandler.adInfo = adInfo
            if (SdkCore.instance.notVerifyReason != null) {
                listener?.onAdInfoChanged(adInfo)
                return
            }

            startWinnerProcessing(adInfo)
            listener?.onAdInfoChanged(adInfo)
        }
    }

    /**
     * Returns loadJob as the block left it. Because callers reset first, this is null when the
     * launch was not reached.
     */
    fun startWinnerProcessing(adInfo: LevelPlayAdInfo): Job? {
        SafeRunner.run {
            loadJob = coroutineScope.launch {

                // Example: loaded network A and displayed network B give false, so nothing is
                // posted.
                val isShowAdSameAsBidAd = isSameAdNetwork(adInfo)

                if (isShowAdSameAsBidAd.not()) return@launch

                // Each ensureActive check ends the run if reset or onDestroy cancelled the job
                // between steps.
                ensureActive()

                val showAdRevenue = adInfo.adNetwork

                val adData = adRef.get()?.let {
                    createAdData(it, null, null)?.apply {
                        setInstanceId(adInfo.instanceId)
                        setData(BiddingDataHelper.buildData(adInfo))
                    }
                }

                ensureActive()

                postWinner(adRef.get(), adData, showAdRevenue)

                ensureActive()

                // When the check returns false and a cached holder exists, its shared params
                // become the ad listener. The auction id becomes the creativeId, and the holder's
                // ad unit is reported as loaded.
                if (!isFormatEnabledOrNull(cachedHolder, AdFormat.INTERSTITIAL)) {
                    cachedHolder?.let {
                        adListener = it.sharedParams
                        creativeId = adInfo.auctionId
                        adListener?.onAdLoaded(it.adNetworkUnit)
                    }
                }
            }
        }
        return loadJob
    }

    /** Creates the AdInfo2 for the given LevelPlay interstitial ad. */
    fun createAdData(
        view: LevelPlayInterstitialAd,
        creativeId: String?,
        excludedData: Any?,
    ): AdInfo2 {
        // Side effect: records the ad unit id on the handler as well as in the returned AdInfo2.
        adUnitId = view.adUnitId
        return AdInfo2(
            adNetwork = AdSdk.LEVELPLAY,
            adData = view,
            adFormat = AdFormat.INTERSTITIAL,
            adUnitId = view.adUnitId
        )
    }

    fun isSameAdNetwork(adInfoOnDisplay: LevelPlayAdInfo): Boolean {
        val adNetwork = adInfoOnDisplay.adNetwork
        val adNetworkOnLoad = this.adInfo?.adNetwork
        // If no ad info is stored, this is true only when the displayed network is also null.
        return adNetwork == adNetworkOnLoad
    }

    override fun onAdBlocked(adBlockReasons: Array<out AdBlockReason?>?) {
        super.onAdBlocked(adBlockReasons)
        // Only an ad not yet marked displayed is closed here. After display, only the super
        // handling runs.
        if (isDisplayed.get()) {
            return
        }
        notifyAdClosed()
    }

    private fun notifyAdClosed() {
        SafeRunner.run {
            val target = EndCardDialogFactory.create(
                objectType = AdObjectType.LEVELPLAY_INFO,
                tClass = LevelPlayAdInfo::class.java,
                tObject = adRef.get(),
                displayDurationInSeconds = mediationConfig?.adNetworkDetails?.md
                    ?: 3
            )?.target

            target?.let {
                // getDeclaredMethod searches only the target's own class, not its superclasses,
                // and throws NoSuchMethodException if the name is absent. setAccessible lets a
                // private no-argument method be invoked.
                val method = it.javaClass.getDeclaredMethod(BiddingDataHelper.methodName())
                method.isAccessible = true
                method.invoke(it)
            }
        }
    }
}
