/*
 * Adapts a Prebid in-app bidding banner to the banner adapter contract. Creative id, type, VAST
 * XML and MRAID markup come from the bid data extractor, while the container, ad unit, mediator ad
 * id, format config and mediator SDK come from the mediator extra data, with empty or default
 * fallbacks when that data is absent. On load, a view built from the bidding object is handed to
 * the extractor, and destroy detaches the hierarchy listener before the base teardown and then
 * releases the mediator data.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding
import java.lang.ref.WeakReference

internal class PrebidBannerAdapter(
    private val inAppBidding: InAppBidding,
    classNameList: List<String>?,
    private val dataExtractor: BidAdapterBase,
    private val mediatorExtraData: AdInfo2?,
    private val nativeFormatClass: AdFormatType?,
    eventBus: EventBus?
) : BaseBannerAdapter(classNameList, eventBus), BannerAdapterContract {

    /**
     * The Void? return types mean both getters here always return null, so this adapter exposes no
     * web view or ad container.
     */
    override fun getAdWebView(): Void? = null

    override fun getAdContainer(): Void? = null

    override fun getCreativeId(objectToSearch: Any?): String {
        return dataExtractor.getCreativeId()
    }

    override fun getAdSdk(): AdSdk {
        return AdSdk.PREBID
    }

    override fun release() {
        //no resources to release
    }

    override fun getAdContentFormat(): AdContentFormat {
        return dataExtractor.getCreativeType()
    }

    override fun getContainer(): ViewGroup? {
        // Returns null when there is no mediator data or its view is not a ViewGroup.
        return mediatorExtraData?.view() as? ViewGroup
    }

    override fun getAdUnitId(): String {
        // An empty string stands in for the ad unit when mediator data is absent.
        return mediatorExtraData?.adUnitId ?: ""
    }

    override fun getVastXml(): String? {
        return dataExtractor.getVastXml()
    }

    override fun getNativeFormatClass(): AdFormatType? {
        return nativeFormatClass
    }


    override fun getMediatorAdId(): String? {
        return mediatorExtraData?.adId()
    }


    override fun onAdLoaded(params: Any?) {
        inAppBidding.let {
            // The view is wrapped in a WeakReference so the extractor does not keep it alive.
            dataExtractor.setBidInfo(WeakReference(AdViewFactory.createView(it, mediatorExtraData)))
        }
    }

    override fun getMraidMarkup(): String? {
        return dataExtractor.getMraidMarkup()
    }

    override fun getFormatConfig(): FormatConfig {
        // Without mediator data a plain banner config is built.
        return mediatorExtraData?.formatConfig(AdFormat.BANNER) ?: FormatConfig(AdFormat.BANNER)
    }

    override fun getMediatorSdk(): AdSdk {
        return mediatorExtraData?.mediatorSdk ?: AdSdk.NONE
    }

    override fun extractor(): BidAdapterBase {
        return dataExtractor
    }

    override fun destroy() {
        val view = inAppBidding
        // The listener is cleared only when the bidding object is itself a ViewGroup, and before
        // super.destroy() runs.
        if (view is ViewGroup) {
            view.setOnHierarchyChangeListener(null)
        }
        super.destroy()
        mediatorExtraData?.release()
    }
}
