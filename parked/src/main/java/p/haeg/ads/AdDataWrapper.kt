/*
 * Wraps a mediated ad so it fits the banner-adapter contract, and holds the ad only through a weak
 * reference set at construction. The mediator extra data answers unit id, placement key, size,
 * container view and mediator queries. Creative id, placement, ad type, metadata and source
 * queries go to the extractor. onAdLoaded hands the referenced ad to the extractor, so later
 * getCreativeId and getPlacement calls can return values. release drops the reference and clears
 * both helpers.
 */
package p.haeg.ads

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdDataWrapper(
    ad: Any,
    private val classNameList: List<String>?,
    private val adFormat: AdFormat,
    private val mediatorExtraData: AdInfo2,
    private val extractor: AdAdapterBase<Any>,
    eventBus: EventBus
) : BaseBannerAdapter(classNameList, eventBus), BannerAdapterContract {

    init {
        // Because the reference is weak, the ad can be collected before onAdLoaded, and the
        // extractor then sees an empty reference.
        this.setAdReference(WeakReference(ad))
    }

    override fun getSdk(): AdSdk = AdSdk.BIGO_ADS

    override fun getExtractor(): AdInstance<Any> = extractor

    override fun resetExtractor() {
        extractor.onReset()
    }

    override fun getAdContainer(): ViewGroup? = mediatorExtraData.getAdView() as? ViewGroup

    override fun getNullView(): Nothing? = null

    override fun getAdUnitId(): String = mediatorExtraData.adUnitId

    override fun getPlacementKey(): String? = mediatorExtraData.getPlacementKey()

    override fun getAdSize(): FormatConfig = mediatorExtraData.getAdSize(adFormat)

    override fun getPlacement(): String? = extractor.getFormattedValue()

    override fun getAdType(): AdContentFormat = extractor.getAdType()

    override fun getMediatorSdk(): AdSdk = mediatorExtraData.mediatorSdk

    override fun getAdMetadata(): AdFormatType? = extractor.getNullExtra()

    override fun getAdSource(): String? = extractor.getAdSource()

    override fun getEmptyId(): String = ""

    /**
     * objectToSearch is ignored; the id is whatever the extractor stored earlier.
     */
    override fun getCreativeId(objectToSearch: Any?): String = extractor.getCreativeId()

    override fun onAdLoaded(any: Any?) {
        getAdReference()?.let {
            extractor.updateCreativeId(it)
        }
    }

    override fun release() {
        // The base release runs first, and only then are the reference, the mediator data and the
        // extractor data dropped.
        super.release()
        getAdReference()?.clear()
        setAdReference(null)

        mediatorExtraData.clear()
        extractor.clearData()
    }
}
