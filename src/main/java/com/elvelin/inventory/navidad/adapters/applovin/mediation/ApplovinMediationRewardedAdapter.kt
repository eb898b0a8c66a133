/*
 * Adapts an AppLovin MAX rewarded ad to the AdAdapter lifecycle. onPrepareAd applies privacy
 * settings, then, on the main-thread scope, calls mediation initialization and after it a rewarded
 * load whose listener reaches the adapter only through a WeakReference. The nested listener turns
 * MAX callbacks into adapter events, and on load it copies revenue and network data into extras
 * and requestContext. showInActivity shows the ad only when the proxy reports it ready, and
 * cleanupAdapter destroys whatever ad is held.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import ad.adapter.AdAdapter.AdapterFilterReason
import ad.adapter.CreationContext
import ad.error.ErrorMapper
import ads.adapter2.AdAdapter
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import adformat.siriusLogger as logger
import android.app.Activity
import app.applovin.AppLovinPrivacyConfigurator
import app.ads2.AppService
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.common.NumberFormatter
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

class ApplovinMediationRewardedAdapter(creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    applovinIbaConfigurator: AppLovinPrivacyConfigurator) : AdAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher,
) {

    /**
     * Assigned only inside the coroutine started by onPrepareAd, so it stays null until
     * loadRewarded returns; readers must handle null, as showInActivity (through the proxy) and
     * cleanupAdapter (safe call) do.
     */
    private var rewardedAd: MaxRewardedAd? = null
    private val ibaConfigurator = applovinIbaConfigurator
    /**
     * Passed both to mediation initialization and to setIbaAdapter in adapterInfo, so both see the
     * same flag.
     */
    private val ageRestricted = creationContext.common.isIba
    /**
     * Parsed once at construction; its sdkKey feeds initialization and the whole object is handed
     * to loadRewarded.
     */
    private val placementData = ApplovinPlacementData.fromMap(creationContext.common.placements)

    /**
     * Filled by onAdLoaded with the keys revenuePartner, revenue and revenuePrecision; an existing
     * value is overwritten on a later load.
     */
    override val extras: MutableMap<String, String> = mutableMapOf()

    override fun onPrepareAd(activity: Activity) {
        showing = true

        // The adjusted score is derivedScore times the adjustment factor, with a missing factor
        // counting as 1.0; for example 2.5 × 0.8 logs 2.0000, and a null derivedScore logs null.
        logger.debug(
            "ApplovinMediation: Score for rewarded ad -  | TM Adjusted score: ${
                requestContext?.derivedScore?.let {
                    NumberFormatter.formatToFourDecimals(
                        it.times(
                            requestContext?.tailMediationAdjustmentFactor ?: 1.0
                        )
                    )
                }
            } | TM Adjustment factor: ${requestContext?.tailMediationAdjustmentFactor} | " +
                "TM Partner: ${requestContext?.tailMediationPartner} " +
                "| TM Score: ${
                    requestContext?.derivedScore?.let {
                        NumberFormatter.formatToFourDecimals(
                            it
                        )
                    }
                }"
        )

        // Runs before the coroutine is launched, so the privacy settings are applied before
        // initialization and the load request.
        ibaConfigurator.applyPrivacySettings(this.appServices)

        mainThreadDispatcher.scope.launch {

            ApplovinMediationProxy.initializeMediation(
                data = SdkInitState.ConfigState(
                    placementData.sdkKey,
                    activity.applicationContext,
                    ageRestricted,
                    partnerName,
                    appServices
                )
            )


            // The revenue listener is attached to the returned ad, so each later revenue event
            // replaces the revenue data on requestContext.
            this@ApplovinMediationRewardedAdapter.rewardedAd = ApplovinMediationProxy.loadRewarded(
                activity = activity,
                requestContext = requestContext,
                placement = placementData,
                listener = ApplovinRewardedListener(
                    WeakReference(
                        this@ApplovinMediationRewardedAdapter
                    )
                )
            ).also {
                it.setRevenueListener { ad ->
                    requestContext?.setRevenueData(
                        ApplovinMediationProxy.toAdInfo(ad))
                }
            }
        }
    }

    /**
     * Holding the adapter weakly keeps the SDK-held listener from keeping the adapter alive; once
     * it has been collected, every callback does nothing.
     */
    class ApplovinRewardedListener(
        private val adapterRef: WeakReference<ApplovinMediationRewardedAdapter>
    ) : MaxRewardedAdListener {

        override fun onAdClicked(ad: MaxAd) {
            val adapter = adapterRef.get() ?: return
            adapter.invokeAdClicked()
        }

        /**
         * A display failure is reported through invokeAdShowFailed with the MAX error code and
         * message, after logging the mediated network's code and message as well.
         */
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            logger.debug(
                "ApplovinMediation: Ad load for rewarded failed with ${error.message}. " +
                    "Other data being:  error code - ${error.code} " +
                    " mediated network error code - ${error.mediatedNetworkErrorCode} " +
                    " mediated network error message - ${error.mediatedNetworkErrorMessage}"
            )

            adapterRef.get()?.invokeAdShowFailed(
                ErrorMapper.mapToLoadResult(
                    error.code,
                    error.message
                )
            )
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val adapter = adapterRef.get() ?: return

            adapter.invokeAdShownCallback()
        }

        override fun onAdHidden(ad: MaxAd) {
            val adapter = adapterRef.get() ?: return

            adapter.invokeAdDismissed(true)
        }

        /**
         * A load failure becomes invokeAdLoadFailed with the code and message mapped by
         * ErrorMapper.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            logger.debug(
                "ApplovinMediation: Ad load for rewarded failed with ${error.message}"
            )

            adapterRef.get()?.invokeAdLoadFailed(
                ErrorMapper.mapToAdapterResult(
                    error.code,
                    error.message
                )
            )
        }

        override fun onAdLoaded(ad: MaxAd) {

            logger.debug(
                "ApplovinMediation: Successfully loaded rewarded ad from ${ad.networkName}" +
                    " other data from this ad are following: " +
                    " format - ${ad.format} " +
                    " size - ${ad.size} " +
                    " network placement - ${ad.networkPlacement} " +
                    " placement - ${ad.placement} " +
                    " creative id - ${ad.creativeId} " +
                    " ad review creative id - ${ad.adReviewCreativeId} " +
                    " revenue - ${NumberFormatter.toPlainDecimalString(ad.revenue)} " +
                    " revenue precision - ${ad.revenuePrecision} " +
                    " display name - ${ad.dspName}" +
                    "display id - ${ad.dspId}"
            )

            // The log above runs even when the adapter is gone, but nothing after this line does.
            val adapter = adapterRef.get() ?: return

            // Revenue is scaled by 1000 only when positive; for example 0.0025 gives a score of
            // 2.5, while 0 or a negative value gives null.
            adapter.setScore(
                ad.revenue.takeIf { it > 0 }?.times(1_000)
            )

            adapter.extras["revenuePartner"] = ad.networkName
            adapter.extras["revenue"] =
                NumberFormatter.toPlainDecimalString(ad.revenue)
            adapter.extras["revenuePrecision"] = ad.revenuePrecision

            // Revenue data is set on the context before invokeAdLoaded, so whatever reacts to the
            // load already sees it.
            adapter.requestContext?.apply {
                this.tailMediationPartner = ad.networkName
                this.adapterName = ad.revenuePrecision
                this.adapterId = NumberFormatter.formatToTenDecimals(ad.revenue)
                this.revenuePartnerName = ad.creativeId
                setRevenueData(ApplovinMediationProxy.toAdInfo(ad))
            }
            // Called last, after score, extras and context fields are written.
            adapter.invokeAdLoaded()
        }

        /**
         * A reward callback calls startLoad on the adapter, if it is still reachable.
         */
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            adapterRef.get()?.startLoad()
        }
    }

    override fun showInActivity(activity: Activity) {

        // rewardedAd may still be null here when the load has not returned, and the readiness
        // check receives it as it is.
        when (ApplovinMediationProxy.isRewardedReady(rewardedAd)) {
            true -> {
                // The shown event is raised before showRewarded is called, so it fires ahead of
                // the SDK's own onAdDisplayed callback.
                invokeAdShown()
                ApplovinMediationProxy.showRewarded(rewardedAd)
            }
            else -> {
                // Any readiness result other than true, including a null ad, is reported as
                // AD_NOT_READY.
                invokeAdShowFailed(
                    adShowError =
                        AdShowError(
                            AdShowErrorReason.AD_NOT_READY,
                            "Applovin mediation ad not ready"
                        )

                )
            }
        }
    }

    override fun getFilterReason(): AdapterFilterReason? {
        // Only an explicit true filters the adapter out; false or null leaves it eligible.
        if (appServices.privacyService.childDirected == true) {
            return AdapterFilterReason.CHILD_DIRECTED
        }

        return null
    }

    override fun cleanupAdapter() {
        rewardedAd?.destroy()
    }

    /**
     * A custom getter, so a new context is built on every read, using the current priority and the
     * current static IBA state.
     */
    override val adapterInfo: AdapterFilterContext get() = adapterFilterContext {

        setStaticIntegration(true)
        setAdapterIbaStatus(AppLovinPrivacyConfigurator.ibaState)
        setIbaAdapter(ageRestricted)
        setProviderNetwork(dataCollector.common.adNetworkName)
        setAdUnit(dataCollector.common.adUnit.unitId)
        setStorageCount(priority)
        // A cap of 1, with the count taken from priority.
        setStorageCap(1)
    }
}
