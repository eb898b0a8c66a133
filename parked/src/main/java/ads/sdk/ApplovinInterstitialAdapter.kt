/*
 * Wraps an AppLovin MAX interstitial in the AdapterWithCallbacks lifecycle. onPrepareAd configures
 * privacy, then in a coroutine waits for mediation init, initializes the proxy and starts a load.
 * A listener that holds the adapter weakly turns SDK events into notify calls. On load, revenue
 * details go into extras and the request context before the adapter reports the load. performShow
 * only shows once the ad reports ready, and cleanupAdapter2 destroys the loaded ad.
 */
package ads.sdk

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.core.common.DecimalFormatUtils
import java.lang.ref.WeakReference
import ads.AdapterWithCallbacks
import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.error.AdAdapterShowError
import ads.error.AdShowError
import ads.events.AdEventListener
import ads.format.AdLogs
import app.service2.AppService
import applovin.adapter.ApplovinPrivacy
import kotlinx.coroutines.launch
import ads.settings.AdSettings

internal class ApplovinInterstitialAdapter(
	creationContext: AdapterContext,
	appServices: AppService,
	adAdapterCallbackDispatcher: AdEventListener,
	applovinIbaConfigurator: ApplovinPrivacy,
) : AdapterWithCallbacks(creationContext, appServices, adAdapterCallbackDispatcher) {

	private val childDirected = creationContext.common.isChildDirected()
	private val placementData = ApplovinPlacementData.from(creationContext.common.placementConfig())
	/**
	 * Written only in onAdLoaded, and getStringExtras hands out this same map.
	 */
	private val extras = mutableMapOf<String, String>()
	/**
	 * Stays null until the launched coroutine in onPrepareAd assigns it, so a show attempted
	 * earlier checks readiness against null.
	 */
	private var interstitialAd: MaxInterstitialAd? = null
	private val configurator = applovinIbaConfigurator

	/**
	 * The adapter is held through a WeakReference; once it is collected, get() returns null and
	 * every callback below is skipped.
	 */
	class AdListener(private val adapter: WeakReference<ApplovinInterstitialAdapter>) : MaxAdListener {

		override fun onAdLoaded(ad: MaxAd) {

			AdLogs.logger.debug(
				"ApplovinMediation: Successfully loaded interstitial ad from ${ad.networkName} " +
						"other data from this ad are following:  " +
						"format - ${ad.format}" + "  " +
						"size - ${ad.size}" + "  " +
						"network placement - ${ad.networkPlacement}" + "  " +
						"placement - ${ad.placement}" + "  " +
						"creative id - ${ad.creativeId}" + "  " +
						"ad review creative id - ${ad.adReviewCreativeId}" + "  " +
						"revenue - ${DecimalFormatUtils.formatSixDecimals(ad.revenue)}" + "  " +
						"revenue precision - ${ad.revenuePrecision}" + "  " +
						"display name - ${ad.dspName}" +
						"display id - ${ad.dspId}"
			)

			adapter.get()?.apply {
				// The floor is revenue times 1000, so 0.0025 becomes 2.5. Zero or negative revenue
				// clears the floor to null.
				setFloorPrice(if (ad.revenue > 0) ad.revenue * 1000 else null)
				extras.put("revenuePartner", ad.networkName)
				extras.put("revenue", DecimalFormatUtils.formatSixDecimals(ad.revenue))
				extras.put("revenuePrecision", ad.revenuePrecision.toString())
                requestContext?.setRevenuePartner(ad.networkName)
                requestContext?.setRevenuePrecision(ad.revenuePrecision)
                requestContext?.setRevenue(DecimalFormatUtils.formatTenDecimals(ad.revenue))
                requestContext?.setCreativeId(ad.creativeId)
                requestContext?.setAdInfo(ApplovinMediationProxy.toAdInfo(ad))

				// Called last so that listeners reacting to the load already see the extras and
				// request-context values set above.
				notifyAdLoaded()
			}
		}

		override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
			AdLogs.logger.debug(
				"ApplovinMediation: Ad load for interstitial failed with " + error.message +
						". Other data being: " + " " +
						" error code - ${error.code}" + " " +
						" mediated network error code - ${error.mediatedNetworkErrorCode}" + " " +
						" mediated network error message - ${error.mediatedNetworkErrorMessage}"
			)

			// The MAX error code and message become a load error through ErrorMapper.
			adapter.get()?.notifyAdLoadFailed(ErrorMapper.toLoadError(error.code, error.message))
		}

		override fun onAdDisplayed(ad: MaxAd) {
			adapter.get()?.notifyAdShownCallback()
		}

		override fun onAdHidden(ad: MaxAd) {
			adapter.get()?.notifyAdDismissed(true)
		}

		override fun onAdClicked(ad: MaxAd) {
			adapter.get()?.notifyAdClicked()
		}

		override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
			AdLogs.logger.debug("ApplovinMediation: Ad show for interstitial failed with " + error.message)

			adapter.get()?.notifyAdShowFailed(ErrorMapper.toShowError(error.code, error.message))
		}
	}

	override fun onPrepareAd(activity: Activity) {
		setActive(true)

		// Score times the adjustment factor, with the factor defaulting to 1.0, so 0.5 × 1.2 gives
		// "0.6000". It is null when there is no score, and it is only logged.
		val adjustedScore = if (requestContext != null && requestContext?.score() != null) DecimalFormatUtils.formatFourDecimals((requestContext?.score() ?: 0.0) * (requestContext?.adjustmentFactor() ?: 1.0)) else null
		AdLogs.logger.debug("ApplovinMediation: Score for interstitial ad -  | TM Adjusted score: ${adjustedScore} | TM Adjustment factor: ${requestContext?.adjustmentFactor()} | TM Partner: ${requestContext?.partner()} | TM Score: ${requestContext?.score()?.let { DecimalFormatUtils.formatFourDecimals(it) }}")

		// Runs synchronously on the caller before the coroutine, so privacy configuration comes
		// before the SDK is initialized.
		configurator.configure(appServices)

		mainHandler.scope.launch {
			// If initDeferred is null this does not wait and goes straight on.
			ApplovinMediationProxy.initDeferred?.await()

			val sdkconfig = SdkSetup.Configured(
				sdkKey = placementData.sdkKey,
				activity = activity,
				childDirected = childDirected,
				networkName = networkName,
				appServices = appServices
			)

			ApplovinMediationProxy.initialize(sdkconfig)

			interstitialAd = ApplovinMediationProxy.loadInterstitial(
				activity,
				requestContext,
				placementData,
				AdListener(WeakReference(this@ApplovinInterstitialAdapter))
			).apply {
                // Each revenue callback rewrites the request context's ad info with that ad's
                // data.
                setRevenueListener { ad ->
                    requestContext?.setAdInfo(ApplovinMediationProxy.toAdInfo(ad))
                }
            }
		}
	}

	override fun performShow(activity: Activity) {
		// Compared with true because the result is nullable; false and null both take the failure
		// branch.
		if (ApplovinMediationProxy.isInterstitialReady(interstitialAd) == true) {
			// The shown notification goes out before the SDK show call. The SDK's own display
			// event later reaches notifyAdShownCallback separately.
			notifyAdShown()
			ApplovinMediationProxy.showInterstitial(interstitialAd)
		} else {
			notifyAdShowFailed(
				AdShowError(
					errorType = AdAdapterShowError.AD_NOT_READY,
					errorMessage = "Applovin mediation ad not ready"
				)
			)
		}
	}

	override fun getAdSettings(): AdSettings {
		return AdSettings.Builder()
			.mediation(true)
			.consentState(ApplovinPrivacy.getConsentState())
			.childDirected(childDirected)
			.networkName(networkName)
			.stateValue(state.data().details().value())
			.priority(priority)
			.adType(1)
			.build()
	}

	override fun getFilterReason(): AdAdapter.FilterReason? {
		// Decided from the app's current privacy settings, not from the childDirected value
		// captured at construction.
		return when (appServices.privacySettings().isChildDirected()) {
			true -> AdAdapter.FilterReason.CHILD_DIRECTED
			else -> null
		}
	}

	override fun cleanupAdapter2() {
		// The reference is not cleared after destroy.
		interstitialAd?.destroy()
	}

	override fun getStringExtras(): Map<String, String> {
		// The live mutable map is returned, so later writes from onAdLoaded show through to the
		// caller.
		return extras
	}
}
