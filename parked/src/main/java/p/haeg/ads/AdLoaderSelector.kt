/*
 * Chooses the adapter for an ad: an AdDataLoader yields the extractor, which is stored on the
 * params, and its data type picks the adapter.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdDataType

import java.lang.ref.WeakReference

class AdLoaderSelector: AdNetworkFactory {
    override fun selectLoader(adNetworkParams: AdNetworkParams): AdNetworkAdObject {
        AdDataLoader(adNetworkParams).also {
            it.setAdView(WeakReference(adNetworkParams.ad))
            val adData = it.extractor
            adNetworkParams.setExtractor(adData)
            // A null extractor or any non-JSON type falls through to DefaultAdapter.
            when (adData?.adDataType) {
                AdDataType.JSON -> {
                    return JsonAdapter(adNetworkParams)
                }

                else -> {}
            }
        }
        return DefaultAdapter(adNetworkParams)
    }
}
