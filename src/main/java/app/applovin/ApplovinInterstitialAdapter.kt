/*
 * Connects AppLovin interstitials to the app's generic ad adapter, with the adapter itself acting
 * as load, display, click and playback listener. onPrepareAd applies privacy settings, waits for
 * ApplovinInit to supply an initialized SDK, then requests an interstitial for the placement's
 * zone. adReceived stores the ad and reports it loaded. showInActivity takes the stored ad under
 * the instance lock and hands it to ApplovinAds. The ad is cleared on display, hide, load failure
 * and cleanup, so each show needs a fresh prepare.
 */
package app.applovin

import android.app.Activity
import ad.adapter.AdAdapter
import ad.adapter.CreationContext
import ads.adapter2.AdAdapter as BaseAdAdapter
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason
import ads.events.AdEventListener
import app.ads2.AppService
import app.logging.inventoryLogger
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import timber.log.Timber

internal class ApplovinInterstitialAdapter(
	creationContext: CreationContext,
	appServices: AppService,
	adAdapterCallbackDispatcher: AdEventListener,
	private val applovinIbaConfigurator: AppLovinPrivacyConfigurator,
) : BaseAdAdapter(
	creationContext,
	appServices,
	adAdapterCallbackDispatcher
), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener,
	AppLovinAdVideoPlaybackListener {

	/**
	 * A null value means nothing is ready to show. Most reads and writes take the instance lock,
	 * since SDK callbacks and show requests may come from different threads.
	 */
	private var loadedAd: AppLovinAd? = null

	/**
	 * Parsed once at construction from the placement map, and supplies both the SDK key and the
	 * zone id.
	 */
	private val placementData = ApplovinPlacementData.fromMap(creationContext.common.placements)

	private val errorFactory = ErrorMapper()

	private fun log(message: String) {
		Timber.inventoryLogger("applovin")
			.debug("[ApplovinInterstitialAdapter] $message")
	}

	override fun onPrepareAd(activity: Activity) {
		log("loadAd() - Entry")
		// Applied on every prepare and before initialization, so the privacy settings are in place
		// before any SDK request.
		applovinIbaConfigurator.applyPrivacySettings(appServices)
		val appContext = activity.applicationContext
		// The block runs on the main thread once the SDK is ready. On later prepares it runs
		// straight away or is posted, because initialization is shared.
		ApplovinInit.initialize(
			context = appContext,
			sdkKey = placementData.sdkKey,
			verboseDebugMode = appServices.developmentModeService.isDebugMode,
			creativeDebuggerEnabled = appServices.developmentModeService.isTestAds
		) {
			ApplovinAds.loadInterstitial(activity, placementData.zoneId, this)
		}
		log("loadAd() - Exit")
	}

	override fun showInActivity(activity: Activity) {
		log("showAd() - Entry")
		// If nothing is loaded, AD_NOT_READY is reported and the return leaves showInActivity
		// entirely, releasing the lock on the way out.
		val ad = synchronized(this) {
			loadedAd
				?: run {
					invokeAdShowFailed(
						AdShowError(
							AdShowErrorReason.AD_NOT_READY,
							"Applovin not ready to show interstitial ad."
						)
					)
					log("showAd() - Exit")
					return
				}
		}
		ApplovinAds.showInterstitial(
			activity = activity,
			appLovinAd = ad,
			appLovinAdDisplayListener = this,
			appLovinAdLoadListener = this,
			appLovinAdClickListener = this,
			appLovinAdVideoPlaybackListener = this
		)
			.run {
				// True means the show was requested, so invokeAdShown fires before the SDK's own
				// adDisplayed callback arrives.
				if (this) {
					invokeAdShown()
				} else {
					log("AppLovinAd is null")
					invokeAdShowFailed(
						AdShowError(
							AdShowErrorReason.OTHER,
							"Applovin interstital ad not set."
						)
					)
				}
			}
		log("showAd() - Exit")
	}

	override fun adClicked(ad: AppLovinAd?) {
		log("adClicked() - Invoked")
		invokeAdClicked()
	}

	/**
	 * Clearing the ad after display means a second show without a new prepare reports
	 * AD_NOT_READY.
	 */
	override fun adDisplayed(ad: AppLovinAd?) {
		log("adDisplayed() - Invoked")
		invokeAdShownCallback()
		// clear so that _showAd requires reloading ad
		synchronized(this) {
			loadedAd = null
		}
	}

	/**
	 * The ad is cleared before dismissal is reported, so a listener that reacts by showing again
	 * sees no stale ad.
	 */
	override fun adHidden(ad: AppLovinAd?) {
		log("adHidden() - Invoked")
		// clear so that _showAd requires reloading ad
		synchronized(this) {
			loadedAd = null
		}
		invokeAdDismissed(true)
	}

	/**
	 * Only an explicit true for child-directed filters the adapter out; false or null leaves it
	 * available.
	 */
	override fun getFilterReason(): AdAdapter.AdapterFilterReason? {
		val userConsent = appServices.privacyService
		return when {
			userConsent.childDirected == true -> AdAdapter.AdapterFilterReason.CHILD_DIRECTED
			else -> null
		}
	}

	override fun adReceived(ad: AppLovinAd?) {
		log("adReceived() - Invoked")
		// store the ad so _showAd can use it
		synchronized(this) {
			loadedAd = ad
		}
		// report that we've loaded the ad
		invokeAdLoaded()
	}

	override fun failedToReceiveAd(errorCode: Int) {
		log("failedToReceiveAd() - Invoked")
		// clear loaded ad reference
		synchronized(this) {
			loadedAd = null
		}

		// The numeric SDK code is passed as a string for ErrorMapper to translate.
		invokeAdLoadFailed(
			errorFactory.mapError(
				errorCode.toString(),
				"Failed to receive ad."
			)
		)
	}

	override fun cleanupAdapter() {
		log("cleanupAdapter() - Invoked")
		// clear loaded ad reference
		loadedAd = null
	}

	/**
	 * Playback events are only logged and do not change the adapter's state.
	 */
	override fun videoPlaybackBegan(ad: AppLovinAd?) {
		log("videoPlaybackBegan() - Invoked")
	}

	override fun videoPlaybackEnded(
		ad: AppLovinAd?,
		percentViewed: Double,
		fullyWatched: Boolean
	) {
		log("videoPlaybackEnded() - Invoked")
	}
}
