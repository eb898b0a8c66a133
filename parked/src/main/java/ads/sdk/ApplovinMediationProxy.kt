/*
 * Wraps the AppLovin MAX SDK: it initializes the SDK once per SDK key, builds banner, interstitial
 * and rewarded ads, starts loading them with per-request parameters, and turns impression data
 * into ad info. initialize suspends until SdkInitListener reports completion, and that listener
 * also completes initDeferred so other code can await the same event. The three load methods
 * follow one pattern: attach listeners, set retry and caching flags, copy bid-response extras and
 * publisher custom params as local extras, attach an adjusted score, then call loadAd.
 * Interstitial and rewarded loads share disabledAdUnitIds, which is pushed to the SDK as one
 * joined parameter; rewarded loads also share pendingRewardedDeferreds, so a new load for a zone
 * waits while that zone's rewarded ad is on screen.
 */
package ads.sdk

import android.app.Activity
import android.widget.FrameLayout

import androidx.annotation.VisibleForTesting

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
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.elvelin.inventory.api.ads.AdSize
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

import ads.format.SiriusLogs
import ads.selection.AdRequestContext
import app.logging.componentLogger
import app.tags.LogTags
import applovin.adapter.ApplovinInit
import sdk.debug.DebugFlags

object ApplovinMediationProxy {

    /**
     * SDK keys whose initialization has finished. A key is added only in onSdkInitialized, so a
     * second initialize call made before the first finishes is not skipped.
     */
    private val initializedSdkKeys = HashSet<String>()
    /**
     * Null until the first initialize call that is not skipped, then replaced by a fresh deferred
     * on each such call. Its parent is a new standalone Job, so cancelling the caller of
     * initialize does not cancel it.
     */
    var initDeferred: CompletableDeferred<Unit>? = null

    /**
     * Zone ids of interstitial and rewarded placements with caching off. Every read and write
     * synchronizes on the set itself, and ids are never removed from it.
     */
    private val disabledAdUnitIds = mutableSetOf<String>()
    /**
     * Maps a zone id to a deferred that exists from onAdDisplayed until onAdHidden or
     * onAdDisplayFailed. loadRewarded suspends on it while it is present.
     */
    private val pendingRewardedDeferreds = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    /**
     * Both paths resume with SdkSetup.Default: at once when the key is already recorded, otherwise
     * from SdkInitListener. The isActive checks skip resuming once the caller has been cancelled.
     */
    suspend fun initialize(data: SdkSetup.Configured): SdkSetup = suspendCancellableCoroutine { cont ->
        val testExtras = AppLovinSdk.getInstance(data.activity)
        testExtras.settings.isVerboseLogging = (data.isAdsEnabled || DebugFlags.isTestMode)
        testExtras.settings.isCreativeDebuggerEnabled = DebugFlags.isCreativeDebugger

        if (initializedSdkKeys.contains(data.sdkKey)) {
            SiriusLogs.logger.debug("ApplovinMediation: Skipping Applovin max sdk initialization - already initialized")
            if (cont.isActive) cont.resume(SdkSetup.Default)
        } else {
            // Created before the SDK call starts, so anything that awaits initDeferred waits for
            // this initialization rather than an earlier one.
            initDeferred = CompletableDeferred(
                parent = Job(),
            )
            SiriusLogs.logger.debug("ApplovinMediation: Initializing Applovin max sdk with sdkKey: ${data.sdkKey}")
            AppLovinSdk.getInstance(data.activity).initialize(
                AppLovinSdkInitializationConfiguration
                    .builder(data.sdkKey)
                    .setMediationProvider(AppLovinMediationProvider.MAX)
                    .setTestDeviceAdvertisingIds(
                        if (data.isConsentGranted || DebugFlags.isVerboseLogging) {
                            listOf(
                                ApplovinInit.fetchAdvertisingId(data.activity)
                                    .onFailure {
                                        componentLogger(LogTags.ADS, "applovin") .error(it, "Could not get GAID")
                                    }
                                    .onSuccess {
                                        componentLogger(LogTags.ADS, "applovin") .info("Got GAID: $it")
                                    }
                                    .getOrNull(),
                            )
                        } else {
                            emptyList()
                        },
                    ).build(),
                SdkInitListener(data, cont),
            )
        }
    }

    /**
     * Records the key before resuming the caller, so an initialize call that follows completion
     * sees the key and skips re-initialization.
     */
    private class SdkInitListener(
        private val data: SdkSetup.Configured,
        private val continuation: CancellableContinuation<SdkSetup>,
    ) : AppLovinSdk.SdkInitializationListener {
        override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
            initializedSdkKeys.add(data.sdkKey)
            SiriusLogs.logger.debug("ApplovinMediation: Applovin max sdk initialization complete.")
            initDeferred?.complete(Unit)
            if (continuation.isActive) continuation.resume(SdkSetup.Default)
        }
    }

    /**
     * Falls back in order: the adaptive height for the given width, then the adaptive height for
     * the activity, then the fixed banner height. When fixedWidth is null the first step is
     * skipped. The result is treated as dp by loadBanner.
     */
    private fun getBannerHeight(activity: Activity, fixedWidth: Int?): Int =
        fixedWidth?.let { width ->
            MaxAdFormat.BANNER.getAdaptiveSize(width, activity)?.height
        } ?: MaxAdFormat.BANNER.getAdaptiveSize(activity)?.height
            ?: MaxAdFormat.BANNER.size.height

    /**
     * Rewrites the whole list on each call. For example, ids {"a", "b"} become "a, b", so the SDK
     * sees every id recorded so far and not just the newest.
     */
    private fun applyDisabledAdUnitIds(sdk: AppLovinSdk) {
        synchronized(disabledAdUnitIds) {
            val adUnitIdString = disabledAdUnitIds.joinToString(", ")
            sdk.settings.setExtraParameter("disable_b2b_ad_unit_ids", adUnitIdString)
        }
    }

    private fun invokeRevenueCallback(
        revenue: ((MaxAd) -> Unit),
        ad: MaxAd,
    ) {
        revenue.invoke(ad)
    }

    private fun setBannerLocalExtra(view: MaxAdView, k: String, o: Any?) {
        view.setLocalExtraParameter(k, o)
    }

    private fun setInterstitialLocalExtra(ad: MaxInterstitialAd, k: String, o: Any?) {
        ad.setLocalExtraParameter(k, o)
    }

    private fun setRewardedLocalExtra(ad: MaxRewardedAd, k: String, o: Any?) {
        ad.setLocalExtraParameter(k, o)
    }

    /**
     * Reads customParams["applovin"] and does nothing if it is missing or not a map. Null keys are
     * skipped, other keys are stringified, and values pass through unchanged, including null.
     * Passing setLocal as a lambda lets each ad type supply its own setter.
     */
    @VisibleForTesting
    fun applyCustomParameters(
        requestContext: AdRequestContext?,
        adFormat: String,
        setLocal: (String, Any?) -> Unit,
    ) {
        (requestContext?.customParams?.get("applovin") as? Map<*, *>)?.forEach { (k, v) ->
            if (k != null) {
                val ke = k.toString()
                SiriusLogs.logger.debug("ApplovinMediation: $adFormat publisher custom param: $ke is $v")
                setLocal(ke, v)
            }
        }
    }

    /**
     * Returns the view as soon as loading starts. Load results arrive through the listener, and
     * revenue events go through the revenue callback.
     */
    fun loadBanner(
        activity: Activity,
        requestContext: AdRequestContext?,
        placement: ApplovinPlacementData,
        bannerSize: AdSize,
        listener: MaxAdViewAdListener,
        revenue: ((MaxAd) -> Unit),
    ): MaxAdView {
        val id = placement.zoneId

        val maxAdViewConfiguration = when (bannerSize) {
            is AdSize.AnchoredAdaptive -> {
                MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                    .setAdaptiveWidth(bannerSize.widthDp ?: -1)
                    .build()
            }

            is AdSize.InlineAdaptive -> {
                MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.INLINE)
                    .setAdaptiveWidth(bannerSize.widthDp ?: -1)
                    .setInlineMaximumHeight(bannerSize.maxHeightDp ?: -1)
                    .build()
            }

            AdSize.Standard -> {
                MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.NONE)
                    .build()
            }
        }

        val view = MaxAdView(id, maxAdViewConfiguration)

        // A null width for the adaptive sizes means no fixed width, which becomes MATCH_PARENT
        // below. Standard banners are 320 by 50 dp.
        val desiredWidth = when (bannerSize) {
            is AdSize.AnchoredAdaptive -> bannerSize.widthDp
            is AdSize.InlineAdaptive -> bannerSize.widthDp
            AdSize.Standard -> 320
        }

        // Inline height is capped at maxHeightDp. For example, an adaptive height of 90 with a
        // maximum of 60 gives 60. With no maximum, the cap is Int.MAX_VALUE, which leaves it
        // uncapped.
        val desiredHeight = when (bannerSize) {
            is AdSize.AnchoredAdaptive -> getBannerHeight(activity, bannerSize.widthDp)
            is AdSize.InlineAdaptive -> getBannerHeight(
                activity,
                bannerSize.widthDp,
            ).coerceAtMost(bannerSize.maxHeightDp ?: Int.MAX_VALUE)
            AdSize.Standard -> 50
        }

        val widthPx =
            desiredWidth?.let {
                AppLovinSdkUtils.dpToPx(activity, it)
            } ?: FrameLayout.LayoutParams.MATCH_PARENT
        val heightPx = AppLovinSdkUtils.dpToPx(activity, desiredHeight)

        view.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
        view.setListener(listener)
        view.setRevenueListener { invokeRevenueCallback(revenue, it) }

        // Caching off adds disable_precache to this view, while interstitial and rewarded ads
        // record the zone in the disabled list instead.
        if (!placement.caching) {
            view.setExtraParameter("disable_precache", "true")
        }
        if (!placement.isAutoRetryEnabled) {
            view.setExtraParameter("disable_auto_retries", "true")
        }
        view.setExtraParameter("allow_pause_auto_refresh_immediately", "true")

        // Bid-response extras are set before publisher custom params, so for a shared key the
        // custom param's call comes last.
        requestContext?.bidResponse?.extraData?.forEach { (key, value) ->
            SiriusLogs.logger.debug("ApplovinMediation: Banner additional data: $key is $value")
            view.setLocalExtraParameter(key, value)
        }

        applyCustomParameters(requestContext, "Banner") { key, value ->
            setBannerLocalExtra(
                view,
                key,
                value,
            )
        }

        // With a multiplier, the score is multiplier × (scoreBase or 1.0); without one, it is the
        // raw score. For example, multiplier 1.5 with base 2 gives 3.0, multiplier 1.5 with no
        // base gives 1.5, and no multiplier with score 0.8 gives 0.8. If all of these are null, no
        // score parameter is set.
        val adjustedScore = requestContext?.scoreMultiplier?.let {
            it * (requestContext.scoreBase ?: 1.0).toDouble()
        } ?: requestContext?.score

        adjustedScore?.toDouble()?.let {
            SiriusLogs.logger.debug("ApplovinMediation: Adjusted score: $it")
            view.setExtraParameter("jC7Fp", it.toString())
        }

        // Auto-refresh is stopped before the first load, so this call issues one request instead
        // of starting a refresh cycle.
        view.stopAutoRefresh()
        view.loadAd()

        return view
    }

    /**
     * Creates a new interstitial object on each call and starts loading it. Results are reported
     * only through the given listener.
     */
    fun loadInterstitial(
        activity: Activity,
        requestContext: AdRequestContext?,
        placement: ApplovinPlacementData,
        listener: MaxAdListener,
    ): MaxInterstitialAd {
        // Only interstitial zones with caching off are recorded, and the setting reaches the SDK
        // only when caching is off.
        synchronized(disabledAdUnitIds) {
            if (!placement.caching) disabledAdUnitIds.add(placement.zoneId)
        }

        if (!placement.caching) {
            // The SDK instance comes from the application context, and the full joined list is
            // sent, not just this zone.
            applyDisabledAdUnitIds(AppLovinSdk.getInstance(activity.applicationContext))
        }

        val ad = MaxInterstitialAd(placement.zoneId)
        ad.setListener(listener)

        if (!placement.isAutoRetryEnabled) {
            ad.setExtraParameter("disable_auto_retries", "true")
        }

        requestContext?.bidResponse?.extraData?.forEach { (key, value) ->
            SiriusLogs.logger.debug("ApplovinMediation: Interstitial additional data: $key is $value")
            ad.setLocalExtraParameter(key, value)
        }

        applyCustomParameters(requestContext, "Interstitial") { key, value ->
            setInterstitialLocalExtra(ad, key, value)
        }

        val adjustedScore = requestContext?.scoreMultiplier?.let {
            it * (requestContext.scoreBase ?: 1.0).toDouble()
        } ?: requestContext?.score

        adjustedScore?.toDouble()?.let {
            SiriusLogs.logger.debug("ApplovinMediation: Adjusted score: $it")
            ad.setExtraParameter("jC7Fp", it.toString())
        }

        ad.loadAd()

        return ad
    }

    /**
     * Follows the same steps as loadInterstitial after waiting on any rewarded ad still shown for
     * the zone. If there is no entry, the await is skipped.
     */
    suspend fun loadRewarded(
        activity: Activity,
        requestContext: AdRequestContext?,
        placement: ApplovinPlacementData,
        listener: MaxRewardedAdListener,
    ): MaxRewardedAd {
        // Wait until a rewarded ad still on screen for this zone is hidden or failed to display.
        pendingRewardedDeferreds[placement.zoneId]?.await()

        // Only rewarded zones with caching off are recorded, and the setting reaches the SDK only
        // when caching is off.
        synchronized(disabledAdUnitIds) {
            if (!placement.caching) disabledAdUnitIds.add(placement.zoneId)
        }

        if (!placement.caching) {
            applyDisabledAdUnitIds(AppLovinSdk.getInstance(activity.applicationContext))
        }

        val ad = MaxRewardedAd.getInstance(placement.zoneId)
        // The wrapper forwards every callback to the caller's listener and also maintains the
        // pending entry for this zone.
        ad.setListener(DeferredRewardedListener(listener, placement.zoneId, pendingRewardedDeferreds))

        if (!placement.isAutoRetryEnabled) {
            ad.setExtraParameter("disable_auto_retries", "true")
        }

        requestContext?.bidResponse?.extraData?.forEach { (key, value) ->
            SiriusLogs.logger.debug("ApplovinMediation: Rewarded additional data: $key is $value")
            ad.setLocalExtraParameter(key, value)
        }

        applyCustomParameters(requestContext, "Rewarded") { key, value ->
            setRewardedLocalExtra(ad, key, value)
        }

        val adjustedScore = requestContext?.scoreMultiplier?.let {
            it * (requestContext.scoreBase ?: 1.0).toDouble()
        } ?: requestContext?.score

        adjustedScore?.toDouble()?.let {
            SiriusLogs.logger.debug("ApplovinMediation: Adjusted score: $it")
            ad.setExtraParameter("jC7Fp", it.toString())
        }

        ad.loadAd()

        return ad
    }

    /**
     * On hide or display failure, it removes and completes the entry before forwarding the event.
     * A load started from inside the caller's callback therefore finds no entry and does not
     * suspend.
     */
    private class DeferredRewardedListener(
        private val listener: MaxRewardedAdListener,
        private val zoneId: String,
        private val deferreds: ConcurrentHashMap<String, CompletableDeferred<Unit>>,
    ) : MaxRewardedAdListener {
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            listener.onUserRewarded(ad, reward)
        }

        override fun onAdLoaded(ad: MaxAd) {
            listener.onAdLoaded(ad)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            listener.onAdLoadFailed(adUnitId, error)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            deferreds[zoneId] = CompletableDeferred()
            listener.onAdDisplayed(ad)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            deferreds.remove(zoneId)?.complete(Unit)
            listener.onAdDisplayFailed(ad, error)
        }

        override fun onAdHidden(ad: MaxAd) {
            deferreds.remove(zoneId)?.complete(Unit)
            listener.onAdHidden(ad)
        }

        override fun onAdClicked(ad: MaxAd) {
            listener.onAdClicked(ad)
        }
    }

    /**
     * Builds an impression-event record. A null ad leaves revenue, precision and network name
     * null. Revenue 0.0012 becomes "0.0012000000", and if formatting throws, runCatching turns the
     * result into null.
     */
    fun toAdInfo(data: MaxAd?): AdRequestContext.AdInfo =
        AdRequestContext.AdInfo(
            eventType = AdInfoEventData.EventType.IMPRESSION_EVENT.systemName,
            eventValue = data?.revenue?.let { rev ->
                runCatching {
                    // Exactly 10 fractional digits in US locale; any comma becomes a dot.
                    "%.10f".format(Locale.US, rev).replace(",", ".")
                }.getOrNull()
            },
            precision = data?.revenuePrecision,
            adSourceName = data?.networkName,
        )

    /**
     * A null ad yields null rather than Unit or false, so callers can tell a missing ad apart from
     * one that is not ready.
     */
    fun showInterstitial(interstitial: MaxInterstitialAd?): Unit? = interstitial?.showAd()

    fun showRewarded(rewarded: MaxRewardedAd?): Unit? = rewarded?.showAd()

    fun isInterstitialReady(interstitial: MaxInterstitialAd?): Boolean? = interstitial?.isReady

    fun isRewardedReady(rewarded: MaxRewardedAd?): Boolean? = rewarded?.isReady
}
