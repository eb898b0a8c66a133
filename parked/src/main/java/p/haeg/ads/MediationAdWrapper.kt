/*
 * Adapts an already loaded mediation ad to the network-info and banner contracts. Ad unit id,
 * creative id and format come from the ad quality properties, while content format, data type,
 * payload and HTML come from the extractor. The extractor also receives the loaded ad through
 * onAdLoaded and is cleared by clear(). Most other lifecycle hooks do nothing, and the wrapper
 * reports itself as ready and available.
 */
package p.haeg.ads

import android.app.Activity
import android.view.ViewGroup

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType

import java.lang.ref.WeakReference

internal class MediationAdWrapper(
    @JvmField val mediation: AdSdk,
    @JvmField val mediationView: Any?,
    @JvmField val adQualityAdNetworkProperties: AdQualityAdNetworkProperties,
    @JvmField val extractor: RewardedAd2<Any>
) : AdNetworkInfo,
    BannerAdapterContract {
    override fun attachActivity(activity: Activity?) {
    }

    override fun reset() {
    }

    override fun getAdUnitId(): String = adQualityAdNetworkProperties.mediationAdUnitId

    override fun setExtra(extra: String?) {
    }

    /**
     * A view that is not a ViewGroup gives null.
     */
    override fun getMediationView(): ViewGroup? = mediationView as? ViewGroup

    override fun validate(param: AdSdkError?): Boolean = false

    override fun getCreativeId(objectToSearch: Any?): String = adQualityAdNetworkProperties.creativeId

    override fun getContentFormat(): AdContentFormat = extractor.contentFormat

    /**
     * getExtractedName returns the payload while both mediation-name getters return the HTML;
     * NativeUrlCollector reads these two.
     */
    override fun getExtractedName(): String? = extractor.extractedPayload
    override fun getMediationName(): String? = extractor.extractedHtml

    override fun getMediationNameOrNull(): String? = extractor.extractedHtml

    override fun getFormatConfig(): FormatConfig = FormatConfig(
        formatType = adQualityAdNetworkProperties.adFormat
    )

    override fun getSdk(): AdSdk = AdSdk.PREBID_LIFE360

    override fun getAdDataType(): AdDataType = extractor.adDataType

    override fun getMediationSdk(): AdSdk = mediation

    /**
     * Only JSON data counts as a native ad; every other type gives null.
     */
    override fun getAdFormatType(): AdFormatType? =
        if (extractor.adDataType == AdDataType.JSON) AdFormatType.NATIVE_AD else null

    override fun getAdInstance(): AdInstance<Any>? = extractor

    override fun release() {
    }

    override fun clear() {
        extractor.clear()
    }

    /**
     * The ad is held weakly, so the extractor does not keep it alive.
     */
    override fun onAdLoaded(ad: Any?) {
        extractor.setAdReference(WeakReference(ad))
    }

    override fun isReady(): Boolean = true
    override fun isAvailable(): Boolean = true

    override fun getAdView(): Nothing? = null

    override fun getAdPlayer(): Nothing? = null

    override fun getHasSecondImpression(): Nothing? = null
}
