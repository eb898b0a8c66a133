/*
 * Resolves the ad object for a Facebook interstitial: under MAX mediation it searches the mediated
 * object for an InterstitialAd instance, and for any other mediator it returns the object passed
 * in. createResult wraps the current params in a FacebookInterstitialAdObject.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.facebook.ads.InterstitialAd

internal class FacebookInterstitialNetwork(private val adNetworkParams: AdNetworkParams) : CachedHolder() {

    override fun getNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createAdNetworkUnit(): Nothing? = null

    override fun createResult(): FacebookInterstitialAdObject =
        FacebookInterstitialAdObject(networkParams)

    override fun fetchTarget(): Any? = when (networkParams.mediatorExtraData.mediatorSdk) {
        AdSdk.MAX -> loadFacebookInterstitial()
        else -> networkParams.adObject
    }

    private fun loadFacebookInterstitial(): Any? {
        // Returns null before InterstitialAd::class is used when the Facebook SDK class is not in
        // the app.
        if (!ClassChecker.isClassAvailable("com.facebook.ads.InterstitialAd")) return null
        // The hard cast throws ClassCastException if the registry holds another config type for
        // this key.
        val cfg = AdManagerRegistry.getInstance()
            .getConfig(AdSdk.FACEBOOK, AdFormat.INTERSTITIAL) as FacebookInterstitialConfig
        return EndCardDialogFactory.extract(
            AdObjectType.FACEBOOK_INTERSTITIAL_OBJECT,
            InterstitialAd::class.java,
            networkParams.adObject,
            cfg.interstitialDetails.md
        )
    }
}
