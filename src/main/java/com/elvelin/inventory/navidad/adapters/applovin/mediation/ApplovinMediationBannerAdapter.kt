/*
 * Connects an AppLovin MAX banner to the host's banner ad lifecycle. onPrepareAd applies privacy
 * settings, then on the main-thread scope initializes mediation through ApplovinMediationProxy and
 * creates a MaxAdView. That view's AdViewListener passes load, show, click and failure events back
 * to the adapter, and turns loaded revenue into a score and extras. createAdView hands the stored
 * view to the container, and cleanupAdapter removes the layout listener and destroys the view.
 * adView and layoutListener are the mutable state shared by these steps, and both go back to null
 * on cleanup.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import adformat.siriusLogger
import ad.adapter.AdAdapter
import ad.adapter.AdapterInitializer as AdNetworkPlatform
import ad.adapter.CreationContext
import ad.error.ErrorMapper
import ads.banner.BaseBannerAd
import ads.events.AdEventListener
import ads.mediation.AdSize as ContainerSize
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import app.ads2.AppService
import app.applovin.AppLovinPrivacyConfigurator
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.common.NumberFormatter
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Built by ApplovinMediationFactory for banner ad units; the privacy configurator comes in from
 * outside so that onPrepareAd can apply its settings before mediation starts.
 */
internal class ApplovinMediationBannerAdapter(
    creationContext: CreationContext.Banner,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val applovinIbaConfigurator: AppLovinPrivacyConfigurator
    
) : BaseBannerAd(creationContext, appServices, adAdapterCallbackDispatcher), AdNetworkPlatform {

    /**
     * Assigned only inside the coroutine launched by onPrepareAd, so it stays null until that
     * coroutine has created the banner, and again after cleanupAdapter.
     */
    private var adView: MaxAdView? = null
    /**
     * Kept so cleanupAdapter can remove the exact instance that was added; a non-null value also
     * tells applyLayoutFix that a listener is already registered.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private val ibaEnabled = creationContext.common.isIba

    /**
     * Parsed from the placement map on the first resolvePlacementData call and reused afterwards,
     * so both reads in onPrepareAd share one parsed object.
     */
    private val placementDataLazy = lazy {
        ApplovinPlacementData.fromMap(creationContext.common.placements)
    }
    
    private val adSize = creationContext.adSize

    override fun onPrepareAd(activity: Activity) {
        super.onPrepareAd(activity)
        showing = true

        // The adjusted score is derivedScore times tailMediationAdjustmentFactor, with the factor
        // defaulting to 1.0; for example, score 0.5 and factor 0.8 log 0.4000, and a null
        // derivedScore logs null.
        siriusLogger.debug(
            "ApplovinMediation: Score for banner ad -  | " +
                    "TM Adjusted score: ${requestContext?.derivedScore?.let { NumberFormatter.formatToFourDecimals(it * (requestContext?.tailMediationAdjustmentFactor ?: 1.0)) }} | " +
                    "TM Adjustment factor: ${requestContext?.tailMediationAdjustmentFactor} | " +
                    "TM Partner: ${requestContext?.tailMediationPartner} | " +
                    "TM Score: ${requestContext?.derivedScore?.let { NumberFormatter.formatToFourDecimals(it) }}"
        )
        
        // Apply privacy settings
        applovinIbaConfigurator.applyPrivacySettings(appServices)
        
        // Privacy settings are applied on the line above, before this launch, and
        // initializeMediation runs before createBanner inside the same coroutine, so the banner is
        // created only after initialization has been requested.
        mainThreadDispatcher.scope.launch {
            ApplovinMediationProxy.initializeMediation(
                SdkInitState.ConfigState(
                    resolvePlacementData().sdkKey,
                    activity.applicationContext,
                    ibaEnabled,
                    partnerName,
                    appServices
                )
            )

            // Captures requestContext as it is now for createBanner, whereas the revenue lambda
            // below reads the property again each time it is called.
            val requestContext = requestContext
            val resolvePlacementData = resolvePlacementData()
            // The listener holds the adapter only weakly, so the SDK keeping the listener does not
            // keep the adapter alive; once the adapter is collected, every callback becomes a
            // no-op through adapter.get()?.
            adView = ApplovinMediationProxy.createBanner(activity = activity, requestContext = requestContext,
                placement = resolvePlacementData, bannerSize = adSize,
                listener = AdViewListener(WeakReference(this@ApplovinMediationBannerAdapter)),
                revenue = { maxAd ->
                    this@ApplovinMediationBannerAdapter.requestContext?.setRevenueData(ApplovinMediationProxy.toAdInfo(maxAd))
                })
        }
    }

    private fun resolvePlacementData(): ApplovinPlacementData {
        return placementDataLazy.value
    }

    /**
     * Standard banners get a fixed NORMAL container, while inline and anchored adaptive sizes both
     * fill the parent.
     */
    override fun createContainer(activity: Activity): ContainerSize {
        return when (adSize) {
            is com.elvelin.inventory.api.adsize.AdSize.Standard -> ContainerSize.NORMAL
            is com.elvelin.inventory.api.adsize.AdSize.InlineAdaptive -> ContainerSize.FIT_PARENT
            is com.elvelin.inventory.api.adsize.AdSize.AnchoredAdaptive -> ContainerSize.FIT_PARENT
        }
    }

    /**
     * Only sets logging on the SDK instance for this context; mediation itself is started in
     * onPrepareAd or by the factory's initializeSdk.
     */
    override fun initialize(context: Context) {
        // Enable verbose SDK logging
        AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
    }

    /**
     * Starts empty and is filled by onAdLoaded with the revenue partner, the plain-decimal revenue
     * and its precision.
     */
    override val extras: MutableMap<String, String> = mutableMapOf()

    /**
     * Depth-first recursion that makes the view and every descendant present at call time
     * transparent; children added later need another call.
     */
    private fun clearBackground(view: View) {
        view.setBackgroundColor(Color.TRANSPARENT)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                clearBackground(view.getChildAt(i))
            }
        }
    }

    private fun applyLayoutFix() {
        // Without a created view there is nothing to clear and no listener is registered.
        val view = adView ?: return

        clearBackground(view)

        // A single listener is added per banner and runs after each layout pass, re-clearing the
        // backgrounds of children added later.
        if (layoutListener == null) {
            val listener = ViewTreeObserver.OnGlobalLayoutListener { clearBackground(view) }
            layoutListener = listener
            view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * Relays MAX SDK callbacks to the adapter's invoke methods through a weak reference.
     */
    class AdViewListener(
        private val adapter: WeakReference<ApplovinMediationBannerAdapter>
    ) : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            siriusLogger.debug("ApplovinMediation: Successfully loaded banner ad from ${ad.networkName} " +
                    "other data from this ad are following: " +
                    " format - ${ad.format}" +
                    "  size - ${ad.size}" +
                    "  network placement - ${ad.networkPlacement}" +
                    "  placement - ${ad.placement}" +
                    "  creative id - ${ad.creativeId}" +
                    "  ad review creative id - ${ad.adReviewCreativeId}" +
                    "  revenue - ${NumberFormatter.toPlainDecimalString(ad.revenue)}" +
                    "  revenue precision - ${ad.revenuePrecision}" +
                    "  display name - ${ad.dspName}" +
                    "display id - ${ad.dspId}")
            
            adapter.get()?.apply {
                // Set price from ad info
                setScore(ad.revenue.takeIf { it > 0 }?.times(1000)) // Convert to CPM
                
                extras["revenuePartner"] = ad.networkName
                extras["revenue"] = NumberFormatter.toPlainDecimalString(ad.revenue)
                extras["revenuePrecision"] = ad.revenuePrecision.toString()
                requestContext?.tailMediationPartner = ad.networkName
                requestContext?.adapterName = ad.revenuePrecision
                requestContext?.adapterId = NumberFormatter.formatToTenDecimals(ad.revenue)
                requestContext?.revenuePartnerName = ad.creativeId
                requestContext?.setRevenueData(ApplovinMediationProxy.toAdInfo(ad))
                // Called after the score, extras and request context fields are set, so code
                // reacting to the load sees them filled in.
                invokeAdLoaded()
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            siriusLogger.debug("ApplovinMediation: Ad load for banner failed with ${error.message}. Other data being: " +
                    " error code - ${error.code}" +
                    "  mediated network error code - ${error.mediatedNetworkErrorCode}" +
                    "  mediated network error message - ${error.mediatedNetworkErrorMessage}")
            // The MAX error code and message are mapped into the host's result type before failure
            // is reported.
            adapter.get()?.invokeAdLoadFailed(ErrorMapper.mapToAdapterResult(error.code, error.message))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            adapter.get()?.apply {
                // A null network name counts as no match; only names containing YSO in any case
                // get the background clearing, and it runs before the shown callback.
                if (ad.networkName?.contains("YSO", ignoreCase = true) == true) {
                    applyLayoutFix()
                }
                invokeAdShownCallback()
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            siriusLogger.debug("ApplovinMediation: Ad show for banner failed with ${error.message}")
            adapter.get()?.invokeAdShowFailed(ErrorMapper.mapToLoadResult(error.code, error.message))
        }

        override fun onAdClicked(ad: MaxAd) {
            adapter.get()?.invokeAdClicked()
        }

        // These aren't used but required by the interface
        override fun onAdHidden(ad: MaxAd) {}
        override fun onAdExpanded(ad: MaxAd) {}
        override fun onAdCollapsed(ad: MaxAd) {}
    }

    /**
     * Reports the ad as shown only when a view exists; otherwise it returns null, for example if
     * called before the creation coroutine finishes or after cleanup.
     */
    override fun createAdView(): View? {
        if (adView != null) {
            invokeAdShown()
        }

        return adView
    }

    override fun cleanupAdapter() {
        // Removal is attempted only on a live observer, because ViewTreeObserver throws
        // IllegalStateException when used after it is no longer alive.
        layoutListener?.let { adView?.viewTreeObserver?.takeIf { o -> o.isAlive }?.removeOnGlobalLayoutListener(it) }
        layoutListener = null
        // The view is destroyed and then dropped, so a later createAdView returns null and reports
        // nothing.
        adView?.destroy()
        adView = null
    }

    /**
     * The getter builds a new context on every read, so the load count reflects resumeCount at
     * that moment; the storage cap is always 1.
     */
    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
        setStaticIntegration(true)
        setAdapterIbaStatus(AppLovinPrivacyConfigurator.ibaState)
        setIbaAdapter(ibaEnabled)
        setLoadCount(resumeCount.get())
        setProviderNetwork(partnerName)
        setAdUnit(dataCollector.common.adUnit.unitId)
        setStorageCount(priority)
        setStorageCap(1)
        }

    /**
     * Filters only when childDirected is exactly true; null or false leaves the adapter eligible.
     */
    override fun getFilterReason(): AdAdapter.AdapterFilterReason? =
        if (appServices.privacyService.childDirected == true) AdAdapter.AdapterFilterReason.CHILD_DIRECTED else null
}
