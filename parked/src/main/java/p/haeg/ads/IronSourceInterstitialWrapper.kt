/*
 * Finds the concrete interstitial ad object behind an IronSource, LevelPlay or MAX load and builds
 * an IronSourceInterstitialHandler from the shared AdNetworkParams. fetchTarget picks the path
 * from adObjectParams.adSdk, and other SDKs get adObject back unchanged. The search paths write
 * isFound and adObject back into the params, so later steps read what earlier ones stored. The
 * demand-source map that reflection reads is cached through getSharedParams and setSharedParams.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class IronSourceInterstitialWrapper(
    val adNetworkParams: AdNetworkParams,
) : CachedHolder() {
    override fun getNetworkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createResult(): AdNetworkHandler {
        return IronSourceInterstitialHandler().createAdObject(getNetworkParams())
    }

    override fun fetchTarget(): Any? {
        return when (getNetworkParams().adObjectParams.adSdk) {
            AdSdk.LEVELPLAY,
            AdSdk.IRONSOURCE -> {
                findIronSourceAdObject()
            }

            AdSdk.MAX -> {
                fetchMaxAdObject()
            }

            else -> getNetworkParams().adObject
        }
    }

    override fun createAdNetworkUnit(): Void? {
        return null
    }

    /**
     * The block in fetchAdObject ends in null, so the demand-source search follows. It sees the
     * adObject the first step stored, which is null when nothing matched.
     */
    private fun findIronSourceAdObject(): Any? {
        return fetchAdObject() ?: findDemandSourceAdObject()
    }

    private fun fetchAdObject(): Any? {
        return ClassLookup.lookup {
            BiddingDataHelper.findAdObjectId(
                getNetworkParams().adObject
            ) { isCorrectAdData(it) }
                ?.let {
                    getNetworkParams().isFound = true
                    getNetworkParams().adObject = it
                } ?: run {
                getNetworkParams().isFound = false
                getNetworkParams().adObject = null
            }
            // Only updates the params; the lookup itself yields no ad object
            null
        }
    }

    private fun findDemandSourceAdObject(): Any? {
        // The cache is checked first, keyed by the bare instanceId.
        getSharedParams()?.let { sdkParams ->
            sdkParams[getNetworkParams().adObjectParams.instanceId]?.let { obj ->
                return obj
            }
        }

        // Otherwise the map is read by reflection and cached. The entry is then returned under the
        // prefixed key, so instanceId 123 is looked up as IronSource_123. A missing field or entry
        // yields null.
        getNetworkParams().adObject
            ?.wrapResult("IronSource", 4)
            ?.let { ReflectionUtil.getFieldValue(it.data, "mDemandSourceToISAd", 0, Map::class.java) }
            ?.let { demandSourceToISAd ->
                return ClassLookup.lookup {
                    setSharedParams(demandSourceToISAd as? Map<String, Any?>)
                    demandSourceToISAd["IronSource_" + getNetworkParams().adObjectParams.instanceId]
                }
            }

        return null
    }

    /**
     * On success the extracted object replaces adObject and isFound is set. On failure both are
     * cleared and null is returned.
     */
    private fun fetchMaxAdObject(): Any? {
        AdObjectTools.extractMaxAdObject(getNetworkParams().adObject)?.let { originalAdObject ->
            getNetworkParams().isFound = true
            getNetworkParams().adObject = originalAdObject
            return getNetworkParams().adObject
        }
        getNetworkParams().isFound = false
        getNetworkParams().adObject = null
        return getNetworkParams().adObject
    }

    /**
     * A candidate matches if its demandSourceName equals IronSource_ plus the instanceId, or if
     * its serverData contains the auctionId from adObjectParams.adData. An empty or missing
     * auctionId disables the second test.
     */
    private fun isCorrectAdData(identificationData: Any?): Boolean {
        if (!isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) {
            return false
        }

        val amazon = "IronSource_" + getNetworkParams().adObjectParams.instanceId
        val adData = identificationData as? AdData ?: return false
        val identificationData =
            getNetworkParams().adObjectParams.adData?.optString("auctionId") ?: ""
        val demandSource = adData.configuration?.get("demandSourceName") as? String
        val serverData = adData.serverData

        return demandSource == amazon ||
                (identificationData.isNotEmpty() && serverData?.contains(identificationData) == true)
    }
}
