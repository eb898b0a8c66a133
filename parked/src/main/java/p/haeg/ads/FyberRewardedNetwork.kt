/*
 * Resolves the ad object for a Fyber rewarded ad. Under LevelPlay or IronSource mediation it reads
 * the placement id from the bidding data, looks up the mediation instance's ad request by that id,
 * and picks a Fyber rewarded adapter entry from it. For any other mediator it returns the object
 * passed in. AdLoadBuilder builds the result from the params.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk

internal class FyberRewardedNetwork(private val adNetworkParams: AdNetworkParams) : CachedHolder() {

    override fun getNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createAdNetworkUnit(): Nothing? = null

    override fun createResult(): AdNetworkAdObject =
        AdLoadBuilder().createHandler(networkParams)

    override fun fetchTarget(): Any? = when (networkParams.mediatorExtraData.mediatorSdk) {
        AdSdk.LEVELPLAY,
        AdSdk.IRONSOURCE -> loadLevelPlayAd()
        else -> networkParams.adObject
    }

    private fun loadLevelPlayAd(): Any? {
        if (!ClassChecker.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper")) return null
        val biddingData = BiddingDataHelper.getLevelPlayAdInfo(networkParams.adObject)
        // A missing bidding data or ad id ends the lookup with null rather than falling back to
        // the raw ad object.
        val placementId = biddingData?.adId ?: return null
        return AdRequestClient.findByKey(BiddingDataHelper.getMediationInstance(), placementId, 0)?.let { adRequest ->
            adRequest.value?.let { innerServingObject ->
                // Pick the first Fyber rewarded entry registered for this ad id
                (innerServingObject as Map<*, *>).asSequence().filter { (key, value) ->
                    key.toString().let { it.contains(placementId) && it.contains("rewardedVideo-Fyber") && BiddingDataHelper.isAdapterInstance(value) }
                }.toList().firstOrNull()?.let {
                    // Tries the map entry itself first, then its value.
                    BiddingDataHelper.extractAdObject(it) ?: BiddingDataHelper.extractAdObject(it.value)
                }
            }
        }
    }
}
