package com.elvelin.inventory.navidad.adapters.applovin.mediation

import adformat.siriusLogger
import android.app.Activity
import android.widget.FrameLayout
import app.applovin.ApplovinInit
import app.logging.collectionLogger
import ad.selection.AdRequestContext
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import debug.DebugFlags
import timber.log.Timber
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal object ApplovinMediationProxy {
    private val initializedSdkKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val b2bDisabledAdUnitIds = mutableSetOf<String>()
    private val initMutex = Mutex()
    private val initTimeoutMillis = 30.toDuration(DurationUnit.SECONDS)
    private val pendingRewardedLoads = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    /**
     * Wraps the user's [MaxRewardedAdListener] to track rewarded ad display lifecycles.
     * When [onAdDisplayed] fires the [CompletableDeferred] for this ad unit is created;
     * when [onAdHidden]/[onAdDisplayFailed] fires it is removed and completed so a waiting load can proceed.
     */
    private class RewardedAdListenerWrapper(
        private val delegate: MaxRewardedAdListener,
        private val zoneId: String,
        private val deferreds: ConcurrentHashMap<String, CompletableDeferred<Unit>>,
    ) : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) = delegate.onAdLoaded(ad)
        override fun onAdDisplayed(ad: MaxAd) {
            // Created on display, keyed by zone, so a later loadRewarded for this zone suspends
            // until the ad is hidden or fails to display.
            deferreds[zoneId] = CompletableDeferred()
            delegate.onAdDisplayed(ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            // remove returns null when no display was recorded, so completion only happens once
            // per display.
            deferreds.remove(zoneId)?.complete(Unit)
            delegate.onAdHidden(ad)
        }

        override fun onAdClicked(ad: MaxAd) = delegate.onAdClicked(ad)
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) = delegate.onAdLoadFailed(adUnitId, error)
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            deferreds.remove(zoneId)?.complete(Unit)
            delegate.onAdDisplayFailed(ad, error)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = delegate.onUserRewarded(ad, reward)
    }

    /**
     * Joins every zone id registered so far, not just the caller's, into one value; for ids "a"
     * and "b" it sends "a, b". The lock is the set itself because interstitial and rewarded loads
     * add to it.
     */
    private fun applyB2bSettings(sdk: AppLovinSdk) = synchronized(b2bDisabledAdUnitIds) {
        val ids = b2bDisabledAdUnitIds.joinToString(", ")
        sdk.settings.setExtraParameter("disable_b2b_ad_unit_ids", ids)
    }

    /**
     * Initializes the AppLovin SDK for mediation.
     */
    private suspend fun initializeSdk(data: SdkInitState.ConfigState): SdkInitState =
        suspendCancellableCoroutine { continuation ->
            val sdk = AppLovinSdk.getInstance(data.context)

            val sdkInitConfig = AppLovinSdkInitializationConfiguration.builder(data.sdkKey)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .apply {
                    // The advertising id is fetched only when IBA or verbose logging is on. If the
                    // fetch fails, getOrNull gives null and the list holds a single null entry.
                    val ids = if (data.isIbaEnabled || DebugFlags.verboseLogging) {
                        val result = ApplovinInit.fetchAdvertisingId(data.context)
                        result.onSuccess {
                            Timber.collectionLogger("applovin").verbose("Got GAID: $it")
                        }
                        result.onFailure { e ->
                            Timber.collectionLogger(
                                "applovin"
                            ).error(e, "Could not get GAID")
                        }
                        listOf(result.getOrNull())
                    } else {
                        emptyList()
                    }
                    setTestDeviceAdvertisingIds(ids)
                }
                .build()

            // The continuation may already be cancelled by the timeout, hence the isActive check.
            // The key is still recorded, so a late completion makes later calls skip
            // initialization.
            sdk.initialize(sdkInitConfig) {
                initializedSdkKeys.add(data.sdkKey)
                siriusLogger.debug("ApplovinMediation: Applovin max sdk initialization complete.")
                continuation.takeIf { it.isActive }?.resume(SdkInitState.IdleState)
            }
        }

    /**
     * Initializes the Mediation SDK with the given [ConfigState].
     * Skips if already initialized; concurrent calls are serialized.
     * Returns the resulting [SdkInitState] describing success or error.
     */
    suspend fun initializeMediation(data: SdkInitState.ConfigState): SdkInitState = initMutex.withLock {
        // Applied on every call, including ones that skip initialization below, so logging and
        // debugger flags track the latest state.
        AppLovinSdk.getInstance(data.context).settings.setVerboseLogging(data.isSdkEnabled || DebugFlags.debugMode)
        AppLovinSdk.getInstance(data.context).settings
            .setCreativeDebuggerEnabled(DebugFlags.creativeDebugger)

        // The skip is per key; a different sdkKey runs initialization again.
        if (data.sdkKey in initializedSdkKeys) {
            siriusLogger.debug("ApplovinMediation: Skipping Applovin max sdk initialization - already initialized")
            return@withLock SdkInitState.IdleState
        }

        siriusLogger.debug("ApplovinMediation: Initializing Applovin max sdk with sdkKey: ${data.sdkKey}")
        // After 30 seconds this yields null and an ErrorState is returned. The SDK initialization
        // itself is not stopped.
        val result = withTimeoutOrNull(initTimeoutMillis) {
            initializeSdk(data)
        }
        result ?: SdkInitState.Error("Applovin max sdk init timed out after $initTimeoutMillis").also {
            siriusLogger.debugMessage("ApplovinMediation: ${it.message}")
        }
    }

    /** Returns whether the interstitial is ready, or `null` if there is none. */
    fun isInterstitialReady(interstitial: MaxInterstitialAd?) = interstitial?.isReady
    /** Returns whether the rewarded ad is ready, or `null` if there is none. */
    fun isRewardedReady(rewarded: MaxRewardedAd?) = rewarded?.isReady

    /** Computes an adaptive banner height for the given width. */
    private fun getAdaptiveBannerHeight(activity: Activity, widthDp: Int?): Int {
        // Tries a size for the given width first, then one for the activity's width, then the
        // fixed banner size.
        val adaptiveSize = (if (widthDp != null) {
            MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity)
        } else null) ?: MaxAdFormat.BANNER.getAdaptiveSize(activity) ?: MaxAdFormat.BANNER.size
        return adaptiveSize.height
    }

    /**
     * Creates and loads a [MaxAdView] banner.
     *
     * @param activity The current activity.
     * @param requestContext The ad request context.
     * @param placement The placement configuration.
     * @param bannerSize The desired [AdSize] for the banner.
     * @param listener The [MaxAdViewAdListener] for banner lifecycle events.
     * @param revenue Callback invoked when ad revenue data is available.
     * @return The loaded [MaxAdView] instance.
     */
    fun createBanner(
        activity: Activity,
        requestContext: AdRequestContext?,
        placement: ApplovinPlacementData,
        bannerSize: AdSize,
        listener: MaxAdViewAdListener,
        revenue: (MaxAd) -> Unit,
    ): MaxAdView {
        val adView = run {
            val configuration = when (bannerSize) {
                is AdSize.AnchoredAdaptive -> MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                    .setAdaptiveWidth(bannerSize.widthDp ?: -1)
                    .build()

                is AdSize.InlineAdaptive -> MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.INLINE)
                    .setAdaptiveWidth(bannerSize.widthDp ?: -1)
                    .setInlineMaximumHeight(bannerSize.maxHeightDp ?: -1)
                    .build()

                AdSize.Standard -> MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.NONE)
                    .build()
            }
            MaxAdView(placement.zoneId, configuration)
        }

        val width = run {
            when (bannerSize) {
                is AdSize.AnchoredAdaptive -> bannerSize.widthDp
                is AdSize.InlineAdaptive -> bannerSize.widthDp
                // Standard banners use a fixed 320 by 50 dp.
                AdSize.Standard -> 320
            }
        }

        val height = run {
            when (bannerSize) {
                AdSize.Standard -> 50
                is AdSize.AnchoredAdaptive -> getAdaptiveBannerHeight(activity, bannerSize.widthDp)
                is AdSize.InlineAdaptive -> getAdaptiveBannerHeight(activity, bannerSize.widthDp)
                    .coerceAtMost(bannerSize.maxHeightDp ?: Int.MAX_VALUE)
            }
        }

        // A null width becomes -1, which is MATCH_PARENT. Height is always converted from dp to
        // px.
        adView.layoutParams = FrameLayout.LayoutParams(
            width?.let { AppLovinSdkUtils.dpToPx(activity, it) } ?: -1,
            AppLovinSdkUtils.dpToPx(activity, height)
        )
        adView.setListener(listener)
        adView.setRevenueListener { ad -> revenue(ad) }

        if (!placement.caching) {
            adView.setExtraParameter("disable_precache", "true")
        }

        if (!placement.isAutoRetryEnabled) {
            adView.setExtraParameter("disable_auto_retries", "true")
        }

        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")

        requestContext?.rtbBid?.extras?.apply {
            entries.forEach { (key, value) ->
                siriusLogger.debug("ApplovinMediation: Banner additional data: $key is $value")
                adView.setLocalExtraParameter(key, value)
            }
        }

        // Runs after the bid extras, so when a key appears in both, the publisher value is set
        // last.
        applyLocalExtraParams(requestContext, "Banner", adView::setLocalExtraParameter)

        // Example: derivedScore 2.0 with factor 0.8 gives 1.6. A missing factor counts as 1.0, a
        // missing derivedScore falls back to blockFloorPrice, and when both are missing the
        // parameter is not set.
        val adjustedScore = requestContext?.derivedScore?.let {
            it * (requestContext.tailMediationAdjustmentFactor ?: 1.0).toDouble()
        } ?: requestContext?.blockFloorPrice
        adjustedScore?.toDouble()?.let {
            siriusLogger.debug("ApplovinMediation: Adjusted score: $it")
            adView.setExtraParameter("jC7Fp", it.toString())
        }

        // Auto-refresh is stopped before the first load, so refreshing is left to the caller.
        adView.stopAutoRefresh()

        adView.loadAd()

        return adView
    }

    /**
     * Creates and loads a [MaxInterstitialAd].
     *
     * @param activity The current activity.
     * @param requestContext The ad request context.
     * @param placement The placement configuration.
     * @param listener The [MaxAdListener] for interstitial lifecycle events.
     * @return The loaded [MaxInterstitialAd] instance.
     */
    fun createInterstitial(
        activity: Activity,
        requestContext: AdRequestContext?,
        placement: ApplovinPlacementData,
        listener: MaxAdListener,
    ): MaxInterstitialAd {
        // Only zones with caching off are added, and the SDK setting is pushed only when caching
        // is off.
        if (!placement.caching) synchronized(b2bDisabledAdUnitIds) { b2bDisabledAdUnitIds.add(placement.zoneId) }
        if (!placement.caching) applyB2bSettings(AppLovinSdk.getInstance(activity.applicationContext))
        val ad = MaxInterstitialAd(placement.zoneId)
        ad.setListener(listener)
        if (!placement.isAutoRetryEnabled)
            ad.setExtraParameter("disable_auto_retries", "true")

        requestContext?.rtbBid?.extras?.apply {
            entries.forEach { (key, value) ->
                siriusLogger.debug("ApplovinMediation: Interstitial additional data: $key is $value")
                ad.setLocalExtraParameter(key, value)
            }
        }
        applyLocalExtraParams(requestContext, "Interstitial", ad::setLocalExtraParameter)

        // Same score rule as banners: derivedScore times the factor (default 1.0), else
        // blockFloorPrice.
        val adjustedScore = requestContext?.derivedScore?.let {
            it * (requestContext.tailMediationAdjustmentFactor ?: 1.0).toDouble()
        } ?: requestContext?.blockFloorPrice
        adjustedScore?.toDouble()?.let {
            siriusLogger.debug("ApplovinMediation: Adjusted score: $it")
            ad.setExtraParameter("jC7Fp", it.toString())
        }

        ad.loadAd()
        return ad
    }

    /**
     * Loads a [MaxRewardedAd]. If a previous rewarded ad for the same zone has
     * not yet been hidden, this call suspends until it is.
     *
     * @param activity The current activity.
     * @param requestContext The ad request context.
     * @param placement The placement configuration.
     * @param listener The [MaxRewardedAdListener] for rewarded lifecycle events.
     * @return The loaded [MaxRewardedAd] instance.
     */
    suspend fun loadRewarded(
        activity: Activity,
        requestContext: AdRequestContext?,
        placement: ApplovinPlacementData,
        listener: MaxRewardedAdListener,
    ): MaxRewardedAd {
        // Wait for any in-flight rewarded ad display to complete before loading a new one.
        pendingRewardedLoads[placement.zoneId]?.await()

        // Same registration rule as interstitials: only zones with caching off are added, and the
        // setting is pushed only when caching is off.
        if (!placement.caching) synchronized(b2bDisabledAdUnitIds) { b2bDisabledAdUnitIds.add(placement.zoneId) }
        if (!placement.caching) applyB2bSettings(AppLovinSdk.getInstance(activity.applicationContext))
        // getInstance hands back one shared object per ad unit, so the listener set next replaces
        // the earlier one for this zone.
        val ad = MaxRewardedAd.getInstance(placement.zoneId)
        ad.setListener(RewardedAdListenerWrapper(listener, placement.zoneId, pendingRewardedLoads))
        if (!placement.isAutoRetryEnabled)
            ad.setExtraParameter("disable_auto_retries", "true")

        requestContext?.rtbBid?.extras?.apply {
            entries.forEach { (key, value) ->
                siriusLogger.debug("ApplovinMediation: Rewarded additional data: $key is $value")
                ad.setLocalExtraParameter(key, value)
            }
        }
        applyLocalExtraParams(requestContext, "Rewarded", ad::setLocalExtraParameter)

        // Same score rule as banners: derivedScore times the factor (default 1.0), else
        // blockFloorPrice.
        val adjustedScore = requestContext?.derivedScore?.let {
            it * (requestContext.tailMediationAdjustmentFactor ?: 1.0).toDouble()
        } ?: requestContext?.blockFloorPrice
        adjustedScore?.toDouble()?.let {
            siriusLogger.debug("ApplovinMediation: Adjusted score: $it")
            ad.setExtraParameter("jC7Fp", it.toString())
        }

        ad.loadAd()
        return ad
    }

    /**
     * Converts a [MaxAd] to a [AdRequestContext.RevenueData] for reporting purposes.
     * @return The converted [AdRequestContext.RevenueData].
     */
    fun toAdInfo(data: MaxAd?): AdRequestContext.RevenueData {
        // Every result is labelled as an impression event, whatever the ad.
        val bonusType = AdInfoEventData.EventType2.IMPRESSION_EVENT.systemName
        val value: String? = data?.revenue?.let {
            // Formats with ten decimals in the US locale, for example 0.0012 becomes
            // "0.0012000000". A formatting failure gives null rather than throwing.
            runCatching {
                String.format(Locale.US, "%.10f", it).replace(",", ".")
            }.getOrNull()
        }
        val precision = data?.revenuePrecision
        val revenueSource = data?.networkName
        return AdRequestContext.RevenueData(
            type = bonusType,
            price = value,
            pricePrecision = precision,
            revenuePartner = revenueSource
        )
    }

    /**
     * Applies publisher-defined custom parameters from the request context to the ad instance.
     *
     * @param format Label used for debug logging (e.g. "Banner", "Interstitial").
     * @param setLocalExtraParameter Lambda that performs the platform-specific [setLocalExtraParameter] call.
     */
    fun applyLocalExtraParams(
        requestContext: AdRequestContext?,
        format: String,
        setLocalExtraParameter: (String, Any?) -> Unit,
    ) {
        // Only a map stored under "applovin" is used. Anything else returns without setting any
        // parameter.
        val pubCustomParams = requestContext?.selectionResultMap?.let {
            (it["applovin"] as? Map<*, *>)
        } ?: return
        // Entries with a null key are skipped. Values are passed through as they are, null
        // included.
        pubCustomParams.forEach { (key, value) ->
            val strKey = key?.toString() ?: return@forEach
            siriusLogger.debug("ApplovinMediation: $format publisher custom param: $strKey is $value")
            setLocalExtraParameter(strKey, value)
        }
    }

    /**
     * Shows the interstitial if it is non-null, else does nothing.
     */
    fun showInterstitial(interstitial: MaxInterstitialAd?) = interstitial?.showAd()

    /**
     * Shows the rewarded ad if it is non-null, else does nothing.
     */
    fun showRewarded(rewarded: MaxRewardedAd?) = rewarded?.showAd()
}
