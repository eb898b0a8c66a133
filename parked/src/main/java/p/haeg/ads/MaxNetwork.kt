/*
 * Resolves the ad object for MAX: under MAX mediation the params' ad object is replaced by its ad
 * identifier, otherwise it is returned unchanged. MaxLoadBuilder builds the result.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk

internal class MaxNetwork(private val adNetworkParams: AdNetworkParams) : CachedHolder() {

    override fun getNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createAdNetworkUnit(): Nothing? = null

    override fun createResult(): AdNetworkAdObject =
        MaxLoadBuilder().createHandler(networkParams)

    override fun fetchTarget(): Any? = when (networkParams.mediatorExtraData.mediatorSdk) {
        AdSdk.MAX -> loadMaxAd()
        else -> networkParams.adObject
    }

    private fun loadMaxAd(): Any? {
        // Mutates the shared params: a null identifier clears adObject and marks it as not
        // extracted.
        AdObjectTools.getAdIdentifier(networkParams.adObject)?.let {
            networkParams.isAdObjectExtracted = true
            networkParams.adObject = it
        } ?: run {
            networkParams.isAdObjectExtracted = false
            networkParams.adObject = null
        }
        return networkParams.adObject
    }
}
