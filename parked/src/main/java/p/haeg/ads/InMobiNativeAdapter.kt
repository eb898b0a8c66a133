/*
 * Supplies InMobi native ad objects to a caching holder, picking the target object by which
 * mediation SDK delivered the ad. For AdMob and GAM it returns the InMobiNative itself or an
 * object built around the raw ad. For MAX it prepares the params first, and for any other SDK it
 * passes the ad through. createAdNetworkUnit pairs an InMobi factory with a unit built from
 * syncObject and a bid builder that holds a weak reference to that same object.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.inmobi.ads.InMobiNative
import java.lang.ref.WeakReference

class InMobiNativeAdapter(val adNetworkParams: AdNetworkParams) : CachedHolder() {

    override fun getNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createResult() = null

    override fun fetchTarget(): Any? {
        return when (getNetworkParams().mediatorExtraData.mediatorSdk) {
            AdSdk.ADMOB, AdSdk.GAM -> getInMobiNativeAd()
            AdSdk.MAX -> getMaxAdObject()
            else -> getNetworkParams().ad
        }
    }

    override fun createAdNetworkUnit(): AdNetworkUnit {
        val inMobiBuilder = InMobiBidBuilder(getNetworkParams()).apply {
            setWeakAd(WeakReference(syncObject))
        }
        return AdNetworkUnit(
            adFactory = InMobiAdFactory(),
            unit = InMobiNetworkUnit(syncObject, getNetworkParams().mediatorExtraData, inMobiBuilder.build())
        )
    }

    fun getNativeConfig(): AdMobNativeFormat? {
        return AdManagerRegistry.getInstance().getConfig(AdSdk.INMOBI, AdFormat.NATIVE) as? AdMobNativeFormat
    }

    /**
     * Returns null when the InMobiNative class is not available at runtime; md falls back to 0
     * when no native config is registered or it lacks network details.
     */
    fun getInMobiNativeAd(): Any? {
        return if (ClassChecker.isClassAvailable("com.inmobi.ads.InMobiNative")) {
            if (getNetworkParams().ad is InMobiNative) {
                getNetworkParams().ad
            } else {
                EndCardDialogFactory.create(
                    objectType = AdObjectType.INMOBI_NATIVE_AD_OBJECT,
                    networkClass = InMobiNative::class.java,
                    adObject = getNetworkParams().ad,
                    md = getNativeConfig()?.networkDetails?.md ?: 0
                )
            }
        } else null
    }

    fun getMaxAdObject(): Any? {
        AdNativeHelper.prepare(getNetworkParams())
        return getNetworkParams().ad
    }
}
