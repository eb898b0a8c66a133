/*
 * Locates the interstitial ad object for whichever mediation SDK is in use. fetchTarget dispatches
 * on that SDK: MAX leads to a GAM InterstitialAd lookup. LevelPlay either records bidding data on
 * adNetworkParams and returns null, or reflects into the mediation instance's AdMob adapter maps.
 * Any other SDK gets the ad already held in adNetworkParams. Ad-unit maps found through reflection
 * are stored as shared params and later looked up by ad unit id, so later calls can skip the
 * reflection.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

class InterstitialBidding(private val adNetworkParams: AdNetworkParams) :
    CachedHolder() {

    override fun getNetworkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun createResult(): BiddingAdapterContext {
        return BiddingAdapterContext(adNetworkParams)
    }

    /**
     * The Nothing? return type means this always yields null.
     */
    override fun createAdNetworkUnit(): Nothing? {
        return null
    }

    override fun fetchTarget(): Any? {
        return when (adNetworkParams.mediationInfo().mediationSdk()) {
            AdSdk.MAX -> createGamInterstitial()
            AdSdk.LEVELPLAY -> resolveLevelPlayAd()
            else -> {
                adNetworkParams.getAd()
            }
        }
    }

    private fun resolveLevelPlayAd(): Any? {
        // In bidding mode the outcome is written into adNetworkParams rather than returned, so
        // this branch yields null.
        return if (adNetworkParams.isBidding()) {
            requestBidding()
            null
        } else {
            findAdMobAd(BiddingDataHelper.getMediationInstance())
        }
    }

    fun requestBidding() {
        if (BiddingDataHelper.isSupported(adNetworkParams.getAd())) {
            // A null biddingState makes this comparison false, so bidding data is only searched
            // while a state exists and is unfinished.
            if (adNetworkParams.biddingState()?.isFinished() == false) {
                // isCorrectAdData acts as the filter that picks this ad unit's entry.
                val biddingData = BiddingDataHelper.findBiddingData(
                    adNetworkParams.getAd(),
                    this::isCorrectAdData
                )
                fetchBiddingData(biddingData)
            }
        }
    }

    private fun getCachedAd(): Any? {
        val sharedParams = getSharedParams()
        return BiddingDataHelper.resolveAd(sharedParams?.get(adNetworkParams.mediationInfo().adUnitId()))
    }

    private fun fetchBiddingData(biddingData: Any?): Any? {
        return ClassLookup.safeRun {
            // Both branches set the flag and the data together, so they never disagree. A null
            // result clears any earlier data.
            if (biddingData != null) {
                adNetworkParams.setHasBiddingData(true)
                adNetworkParams.setBiddingData(biddingData)
            } else {
                adNetworkParams.setHasBiddingData(false)
                adNetworkParams.setBiddingData(null)
            }
            null
        }
    }

    private fun createGamInterstitial(): Any? {
        // Without the GAM SDK class, the raw ad from params is returned unchanged.
        if (!ClassChecker.isClassAvailable("com.google.android.gms.ads.interstitial.InterstitialAd")) return adNetworkParams.getAd()

        return EndCardDialogFactory.findObject(
            AdObjectType.GAM_INTERSTITIAL_OBJECT,
            InterstitialAd::class.java,
            adNetworkParams.getAd(),
            getGamAdapter()?.getConfigDetails()?.md,
        )
    }

    private fun getGamAdapter(): GamAdapter? {
        return AdManagerRegistry.getInstance()
            .getAdapter(AdSdk.GAM, AdFormat.INTERSTITIAL) as? GamAdapter
    }

    private fun findAdMobAd(ad: Any?): Any? {
        // A previously stored map is tried first, so a hit avoids the reflection below.
        if (getSharedParams() != null) {
            val cachedAd = getCachedAd()
            if (cachedAd != null) {
                return cachedAd
            }
        }

        var result: Any? = null
        if (ad != null) {
            val adMobField = EndCardDialogFactory.findField(
                ad,
                "AdMob",
                8
            )
            if (adMobField != null) {
                val unitAdapters = ReflectionUtil.getFieldValue(
                    adMobField.value(),
                    "mAdUnitAdapters",
                    MutableMap::class.java
                )
                if (unitAdapters != null) {
                    val adapter = unitAdapters["interstitial"]
                    if (adapter != null) {
                        val adUnitIdToAd = ReflectionUtil.findFieldValue(
                            adapter,
                            "mAdUnitIdToAd",
                            2,
                            MutableMap::class.java
                        )
                        // An empty or missing ad map falls through to the listener map.
                        if (adUnitIdToAd != null && adUnitIdToAd.isNotEmpty()) {
                            result = resolveFromCache(adUnitIdToAd)
                            if (result != null) {
                                return result
                            }
                        }
                        // The result can still be null when the listener map is absent.
                        result = resolveFromListeners(adapter)
                    }
                }
            }
        }
        return result
    }

    private fun resolveFromCache(data: Map<*, *>): Any? {
        // Because of type erasure, this cast accepts any Map and replaces the shared params with
        // it.
        setSharedParams(data as? Map<String, Any>)
        // Falls back to the params' ad when the map yields nothing for this ad unit id.
        return getCachedAd() ?: adNetworkParams.getAd()
    }

    private fun resolveFromListeners(adapter: Any): Any? {
        val listeners = ReflectionUtil.findFieldValue(
            adapter,
            "mAdUnitIdToListener",
            2,
            MutableMap::class.java
        )
        return listeners?.let { resolveFromCache(it) }
    }

    /**
     * Matches when zoneId equals the ad unit id or the alternative id, or when serverData contains
     * a non-empty auctionId.
     */
    private fun isCorrectAdData(identificationData: Any?): Boolean {
        if (!ClassChecker.isClassAvailable("com.ironsource.mediationsdk.adunit.adapter.utility.AdData")) return false
        val adData = identificationData as? AdData ?: return false
        val loadData =
            adNetworkParams.mediationInfo().loadData()?.optString("auctionId") ?: ""
        val configuration = adData.configuration?.get("zoneId") as? String
        val serverData = adData.serverData
        return (configuration == adNetworkParams.mediationInfo()
            .adUnitId() || configuration == adNetworkParams.mediationInfo()
            .alternativeAdUnitId()) || (loadData.isNotEmpty() && serverData?.contains(
            loadData
        ) == true)
    }
}
