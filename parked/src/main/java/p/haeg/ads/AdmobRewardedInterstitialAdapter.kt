/*
 * Adapts an AdMob rewarded-interstitial ad to the base adapter: the constructor fixes mediator,
 * format and ad-object type, loads the format's config from the registry, then calls setupAd.
 * loadAd builds a WebView loader as adWrapper, show adds a RewardedPresenter over the base
 * display, and onAdLoaded finds the ad's WebView by reflection and gives it to blockChecker.
 * rewardedConfig has to be loaded before onAdLoaded, and release drops the presenter before the
 * base cleanup.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import android.app.Activity
import android.webkit.WebView

class AdmobRewardedInterstitialAdapter(
    adNetworkParams: AdNetworkParams
) : BaseAdAdapter(
    adNetworkParams = adNetworkParams,
    adNetworkRequest = AdNetworkRequest(
        featuresParams = FeaturesParams(
            eventBus = adNetworkParams.eventBus,
            coroutineScope = adNetworkParams.coroutineScope,
            mediatorSdk = AdSdk.ADMOB,
            displayActivityClassNameList = listOf("com.google.android.gms.ads.AdActivity"),
            adFormatConst = AdFormat.REWARDED_INTERSTITIAL,
            mediatorSdkVersionName = adNetworkParams.mediatorExtraData.mediatorSdk,
            adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
            adRequestHolder = AdRequestHolder(
                adRequestData = AdRequestData(
                    mediatorSdk = AdSdk.ADMOB,
                    adFormat = AdFormat.REWARDED_INTERSTITIAL,
                    coroutineScope = adNetworkParams.coroutineScope,
                    adObjectType = AdObjectType.ADMOB_REWARDED_INTERSTITIAL_AUDIO_TRACK,
                    key = AdObjectType.ADMOB_REWARDED_INTERSTITIAL_AUDIO_TRACK.toString(),
                )
            )
        )
    ),
    isMainAdObject = false
) {

    private var rewardedConfig: AdmobRewardedInterstitialConfig? = null
    private var presenter: RewardedPresenter? = null

    init {
        // onAdLoaded dereferences rewardedConfig with !!, so the config is loaded here ahead of
        // setupAd.
        loadRewardedConfig()
        setupAd(
            adNetworkParams.adObject,
            adNetworkParams.mediatorExtraData,
            AdFormatType.REWARDED_INTERSTITIAL_AD_HTML,
            null
        )
    }

    private fun loadRewardedConfig() {
        val config =
            AdManagerRegistry.instance.getConfig(AdSdk.ADMOB, AdFormat.REWARDED_INTERSTITIAL)
        // The cast throws if the registry returns null or a config of another type, failing the
        // constructor.
        rewardedConfig = config as AdmobRewardedInterstitialConfig
    }

    override fun loadAd(
        adObject: Any?,
        extraData: AdInfo2?
    ) {
        val configExtractor = ConfigValueExtractor(
            adNetworkParams.mediatorExtraData.mediatorSdk,
            AdFormat.REWARDED_INTERSTITIAL,
            AdObjectType.ADMOB_REWARDED_INTERSTITIAL_JSON,
            null
        )
        // With null extraData no loader is built and the previous adWrapper stays in place.
        extraData?.let {
            adWrapper = AdmobWebViewLoader(
                adObject = adObject,
                displayActivityClassNameList = adNetworkRequest?.featuresParams?.displayActivityClassNameList,
                eventBus = eventBus,
                adFormatConst = adFormat,
                adDataInfo = it,
                configExtractor = configExtractor
            )
        }
    }

    /**
     * The base show runs first; a presenter is built only when config is loaded, and any exception
     * from either step is logged, not thrown.
     */
    override fun show(activity: Activity?) {
        try {
            super.show(activity)
            rewardedConfig?.let { rewardedConfig ->
                presenter = RewardedPresenter(
                    adUnitId = rewardedConfig.adUnitId,
                    placementId = rewardedConfig.placementId,
                    retrieveShouldFireEnCardErrorEvent = adConfig.shouldFireEndCardErrorEvent,
                    eventBus = adConfig.eventBus
                ).also { presenter ->
                    presenter.show(activity)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

    }

    override fun resumeTracking() {
        // Config is re-read from the registry each time tracking resumes.
        loadRewardedConfig()
        adWrapper.resumeTracking()
    }

    override fun onAdLoaded(adObject: Any?) {
        super.onAdLoaded(adObject)
        // Looks up the WebView by reflection with the MD that mdConfig picks from the wrapper's
        // adMd, then registers it with blockChecker.
        EndCardDialogFactory.requestWebViewWithReflection(
            AdObjectType.ADMOB_REWARDED_INTERSTITIAL_WEBVIEW,
            WebView::class.java,
            adObject,
            rewardedConfig!!.mdConfig.getActualMd(
                adWrapper.adMd,
                AdFormat.REWARDED_INTERSTITIAL
            )
        ) { webView -> blockChecker.setWebView(webView) }
    }

    override fun release() {
        // The presenter is released and cleared before the base release runs.
        presenter?.release()
        presenter = null
        super.release()
    }
}
