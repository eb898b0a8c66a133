/*
 * Builds the network object for a GAM banner request. It picks an adapter by whether the request
 * is mediated, stores the adapter on the params and attaches it to the params' ad object. It then
 * chooses the result wrapper from the adapter's data type. Adapter creation, registration and
 * attachment must all finish before the wrapper is built, because the wrapper receives the same
 * params.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

/**
 * NetworkFactory for GAM banners.
 */
internal class AdRequestRouter : AdNetworkFactory {
    override fun createAdapter(
        adNetworkParams: AdNetworkParams
    ): AdNetworkAdObject {
        val adapter: AdAdapterBase

        // Mediated requests get a JSON handler built on the mediator SDK. Direct requests read the
        // GAM banner config from the registry, and the cast throws ClassCastException if the
        // registry holds another config type.
        if (adNetworkParams.isMediated) {
            // mediation path -> JSON flow
            adapter = JsonAdHandler(
                adNetworkSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                adFormat = AdFormat.BANNER,
                adNetworkRequestObject = JsonPayload(
                    adObjectType = AdObjectType.GAM_BANNER_JSON
                )
            )
        } else {
            // normal (direct) path -> banner
            val config = AdManagerRegistry.get().getConfig(AdSdk.GAM, AdFormat.BANNER) as GamBannerConfig
            adapter = BannerRequest(
                config = config,
                adNetworkSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                adFormat = AdFormat.BANNER,
                adObjectType = AdObjectType.GAM_BANNER_JSON
            )
        }

        adNetworkParams.apply {
            setAdapter(adapter)
            // The weak reference lets the ad object be garbage collected even while the adapter
            // still refers to it.
            adapter.attach(WeakReference(adObject))
        }
        // Pick result builder based on dataType
        return when (adapter.adDataType) {
            // Only JSON-typed adapters get the JSON result; any other data type falls back to the
            // GAM banner network.
            AdDataType.JSON -> JsonAdResult(
                adNetworkParams = adNetworkParams,
            )
            else -> GamBannerNetwork(
                adNetworkParams = adNetworkParams,
            )
        }
    }
}
