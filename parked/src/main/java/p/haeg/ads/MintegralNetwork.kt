/*
 * Resolves the Mintegral rewarded ad object for each mediator. AdMob and GAM search for one of two
 * adapter classes, MAX searches for an MBBidRewardVideoHandler, and IronSource or LevelPlay go
 * through the mediation instance. The LevelPlay path stores the first listener it finds in
 * CachedHolder.sharedParams, keyed by ad unit id, so later calls can skip the reflection search.
 * createResult uses MintegralBuilderWrapper for IronSource or LevelPlay and
 * MintegralAdObjectBuilder for all other mediators.
 */
package p.haeg.ads

import android.app.Activity
import android.app.Application
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.google.ads.mediation.mintegral.mediation.MintegralRewardedAd
import com.mbrg.adapter.custom.rewardbetaadapter.AdmobNewRewardVideoAdapter
import com.mbridge.msdk.out.MBBidRewardVideoHandler

internal class MintegralNetwork(private val adNetworkParams: AdNetworkParams) : CachedHolder() {

    override fun getNetworkParams(): AdNetworkParams = adNetworkParams

    override fun createAdNetworkUnit(): Nothing? = null

    override fun createResult(): AdNetworkAdObject? {
        return when (networkParams.mediatorExtraData.mediatorSdk) {
            AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> MintegralBuilderWrapper(
                MintegralInitializer(),
                networkParams,
                MbRewardActivities.getActivities()
            )

            else -> MintegralAdObjectBuilder(
                networkParams
            )
        }
    }

    override fun fetchTarget(): Any? = when (networkParams.mediatorExtraData.mediatorSdk) {
        AdSdk.ADMOB, AdSdk.GAM -> loadAdmobMintegralAd()
        AdSdk.MAX -> loadMaxMintegralAd()
        AdSdk.IRONSOURCE, AdSdk.LEVELPLAY -> loadLevelPlayMintegralAd()
        else -> networkParams.adObject
    }

    private fun loadAdmobMintegralAd(): Any? {
        return when {
            // The custom adapter class is checked first; if neither class is present the result is
            // null.
            ClassChecker.isClassAvailable("com.mbrg.adapter.custom.rewardbetaadapter.AdmobNewRewardVideoAdapter") -> {
                EndCardDialogFactory.extractWithTypes(
                    AdObjectType.MINTEGRAL_ADMOB_REWARDED_OBJECT,
                    AdmobNewRewardVideoAdapter::class.java,
                    networkParams.adObject,
                    arrayOf<Class<*>>(Activity::class.java, Application::class.java),
                    9
                )
            }
            ClassChecker.isClassAvailable("com.google.ads.mediation.mintegral.mediation.MintegralRewardedAd") -> {
                EndCardDialogFactory.extractWithTypes(
                    AdObjectType.MINTEGRAL_ADMOB_REWARDED_OBJECT,
                    MintegralRewardedAd::class.java,
                    networkParams.adObject,
                    arrayOf<Class<*>>(Activity::class.java, Application::class.java),
                    9
                )
            }
            else -> null
        }
    }

    private fun loadMaxMintegralAd(): Any? {
        // Stays null when the handler class is absent, so the config cast below is never reached
        // in that case.
        var res: MBBidRewardVideoHandler? = null
        if (ClassChecker.isClassAvailable("com.mbridge.msdk.out.MBBidRewardVideoHandler")) {
            res =
                EndCardDialogFactory.extract(
                    AdObjectType.MINTEGRAL_MAX_REWARDED_OBJECT,
                    MBBidRewardVideoHandler::class.java,
                    networkParams.adObject,
                    (AdManagerRegistry.getInstance()
                        .getConfig(AdSdk.MINTEGRAL, AdFormat.REWARDED) as MintegralRewardedConfig).rewardedDetails.md
                )
        }
        return res
    }

    private fun loadLevelPlayMintegralAd(): Any? {
        return resolveFromCache(BiddingDataHelper.getMediationInstance())
    }

    fun resolveFromCache(ad: Any?): Any? {
        var result: Any? = null
        // A cached entry for this ad unit wins only when it resolves to a non-null object;
        // otherwise the reflection search below still runs.
        CachedHolder.sharedParams?.let {
            result = BiddingDataHelper.resolveAdObject(it[networkParams.mediatorExtraData.adUnitId])
            if (result != null) return result
        }
        // Looks for a Mintegral entry in the mediation instance and reads its
        // mRewardedVideoPlacementIdToSmashListener map by reflection; a missing entry or an empty
        // map returns null.
        ad?.let { adObject ->
            EndCardDialogFactory.findByName(adObject, "Mintegral", 0)?.let { adapterInstance ->
                ReflectionUtil.getFieldValue(
                    adapterInstance.target,
                    "mRewardedVideoPlacementIdToSmashListener",
                    0,
                    Map::class.java
                )?.takeIf { it.isNotEmpty() }?.let { dataMap ->
                    result = resolveFromDataMap(dataMap)
                }
            }
        }

        return result

    }

    fun resolveFromDataMap(dataMap: Map<*, *>): Any? {
        var result: Any? = null

        // Takes the first listener in map iteration order, whatever placement it belongs to.
        dataMap.values.firstOrNull()?.let { firstInstance ->
            networkParams.mediatorExtraData.adUnitId?.let {
                // Remember the listener so later lookups can skip the reflection search
                CachedHolder.sharedParams = mapOf(it to firstInstance)
                result = BiddingDataHelper.resolveAdObject(firstInstance)
            }
        }
        // With no ad unit id the cache is not written and the original ad object is returned; a
        // null resolution also falls back to it.
        return result ?: networkParams.adObject
    }

}
