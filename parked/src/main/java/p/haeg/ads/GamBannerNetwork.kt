/*
 * Tracks a GAM banner. Construction builds the banner request features and starts tracking at
 * once, and startTracking wraps the ad in a BannerWrapper. onAdLoaded searches the loaded ad for
 * its WebView and checks that WebView on the feature coroutine scope. The banner config comes from
 * AdManagerRegistry, is cached in bannerConfig and is reloaded on every resumeTracking.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class GamBannerNetwork(
    adNetworkParams: AdNetworkParams
) : BaseAdAdapter(
    adNetworkParams,
    createNetworkWrapper(adNetworkParams),
    false
) {
    private val webViewParamsLazy by lazy { GamWebViewParamsFactory() }
    fun getWebViewParams() = webViewParamsLazy

    private var bannerConfig: GamBannerAdapter? = null
    /**
     * Only queries the registry while the cache is null, so a null registry result is retried on
     * the next call.
     */
    private fun ensureBannerConfig(): GamBannerAdapter? = bannerConfig ?: loadBannerConfig()
    private fun loadBannerConfig(): GamBannerAdapter? {
        bannerConfig =
            AdManagerRegistry.getInstance()
                .getConfig(AdSdk.GAM, AdFormat.BANNER)
                    // A safe cast, so a config of another type leaves the cache null instead of
                    // throwing.
                    as? GamBannerAdapter

        return bannerConfig
    }

    companion object Factory {

        fun createNetworkWrapper(adNetworkParams: AdNetworkParams): AdNetworkRequest {
            return AdNetworkRequest(
                FeaturesParams(
                    callerApp = adNetworkParams.callerApp,
                    callerAdNetwork = adNetworkParams.coroutineScope,
                    providerAdNetwork = AdSdk.GAM,
                    fullAdSdkNames = emptyList(),
                    adFormat = AdFormat.BANNER,
                    adSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adSdkVersion = adNetworkParams.mediatorExtraData.mediatorSdkVersion,
                    extraDataHolder = ExtraDataHolder(),
                    null
                )
            )
        }
    }

    init {
        // Runs after the property initializers above, because Kotlin runs initializers and init
        // blocks in declaration order.
        startTracking2(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, getWebViewParams())
    }

    override fun resumeTracking() {
        super.resumeTracking()
        loadBannerConfig()
    }

    override fun startTracking(adObject: Any?, adListener: AdNetworkListener?) {
        try {
            adWrapper =
                BannerWrapper(
                    adObject,
                    adListener,
                    ensureBannerConfig(),
                    featuresParams.metaDataExtractor as AdMetaDataExtractor<Any>,
                    featuresParams.isFeatureEnabled
                )
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    override fun onAdLoaded(adObject: Any?) {
        super.onAdLoaded(adObject)
        // Null when there is no config or no details; it is passed to extractAsync as the search
        // depth.
        val maxDepth = ensureBannerConfig()?.adNetworksDetails?.getActualMd(adWrapper.mediationSdk, AdFormat.BANNER)
        val onWebViewFound: (WebView?) -> Unit = { view ->
            featuresParams.coroutineScope.launch {
                // Skips the WebView check if the scope was cancelled before the coroutine ran.
                if (isActive) {
                    handleWebView(view, adObject)
                }
            }
        }
        if (adObject == null) {
            // A null ad goes straight to handleWebView, so blockChecker.checkWebView still runs,
            // with null.
            onWebViewFound(null)
        } else {
            EndCardDialogFactory.extractAsync(
                AdObjectType.GAM_BANNER_WEBVIEW,
                WebView::class.java,
                adObject,
                maxDepth,
                ExtractionCallback(onWebViewFound)
            )
        }
    }

    override fun setTag(key: String?, tag: String) {
        super.setTag(key, tag)
        // The tag is set only when adWrapper is a BannerWrapper.
        TaskRunner.run {
            getWebViewParams().updateKey(key)
            (adWrapper as? BannerWrapper?)?.setTag(tag)
        }
    }

    override fun release() {
        super.release()
    }

    private fun handleWebView(webView: WebView?, adObject: Any?) {
        if (webView == null) {
            blockChecker.checkWebView(null)
            return
        }
        // For an AdManagerAdView with arity detection on, the ad info's SDK is switched to ARITY
        // and the block checker is reset before the WebView check.
        if (adWrapper.isArityDetectionEnabled && adObject is AdManagerAdView) {
            viewabilityTracker?.adInfo?.updateAdSdk(AdSdk.ARITY)
            blockChecker.reset()
        }
        blockChecker.checkWebView(webView)
    }
}
