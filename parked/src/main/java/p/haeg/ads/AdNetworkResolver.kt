/*
 * Picks the ad object to pass on according to the mediation SDK. MAX first runs MaxFallbackLoader
 * and then the Yandex interstitial lookup. AdMob and GAM go straight to that lookup. Any other SDK
 * returns the params' ad object unchanged. The lookup runs only when the Yandex InterstitialAd
 * class can be found, and returns null otherwise.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.interstitial.InterstitialAd

class AdNetworkResolver(
    override val adNetworkParams: AdNetworkParams
) : AdNetworkHandler() {

    override fun createAdNetworkUnit(): Nothing? = null

    override fun fetchTarget(): Any? {
        val adSDk = adNetworkParams.mediationParams().mediationSdk()
        return when (adSDk) {
            AdSdk.MAX -> loadMaxFallback()
            AdSdk.ADMOB, AdSdk.GAM -> loadYandexInterstitial()
            else -> adNetworkParams.adObject()
        }
    }

    override fun createResult(): MediationListener = MediationListenerFactory().create(adNetworkParams)

    fun loadMaxFallback(): Any? {
        MaxFallbackLoader.load(adNetworkParams)
        return loadYandexInterstitial()
    }

    fun loadYandexInterstitial(): Any? {
        if (ClassChecker.isClassAvailable("com.yandex.mobile.ads.interstitial.InterstitialAd")) {
            val adConfig =
                AdManagerRegistry.getInstance().getConfig(AdSdk.YANDEX, AdFormat.INTERSTITIAL) as YandexInterstitialConfig
            val adActivatedObject = EndCardDialogFactory.resolveAdObject(
                AdObjectType.YANDEX_INTERSTITIAL_OBJECT,
                InterstitialAd::class.java,
                adNetworkParams.adObject(),
                adConfig.objConfig.md,
            )
            // When the resolver finds nothing, the original ad object is returned, so null here
            // means only that the Yandex class was absent.
            return adActivatedObject ?: adNetworkParams.adObject()
        }
        return null
    }
}
