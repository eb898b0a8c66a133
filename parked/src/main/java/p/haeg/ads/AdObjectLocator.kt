/*
 * Finds the concrete interstitial ad object behind a mediation wrapper. fetchTarget chooses a
 * strategy by mediator: MAX, AdMob and GAM objects go to MediatedAdFinder, and LevelPlay and
 * IronSource go through findLevelPlayAd. Any other mediator gets the params' ad object back
 * unchanged. findLevelPlayAd searches for a "BidMachine" object, reads its "mAdUnitAdapters" map
 * by reflection and takes the BidMachineAd from the chosen adapter. It also stores that
 * BidMachineAd in CachedHolder, keyed by impression id.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.unity3d.mediation.LevelPlay
import io.bidmachine.BidMachineAd

class AdObjectLocator(
    val adNetworkParams: AdNetworkParams,
) : CachedHolder() {
    override fun getNetworkParams(): AdNetworkParams = adNetworkParams
    override fun createAdNetworkUnit(): Void? = null

    override fun createResult(): MediationListener {
        return InterstitialListenerFactory().create(getNetworkParams())
    }

    override fun fetchTarget(): Any? {
        val mediatorSdk = getNetworkParams().getMediatorExtraData().mediatorSdk

        return when (mediatorSdk) {
            AdSdk.MAX, AdSdk.ADMOB, AdSdk.GAM -> MediatedAdFinder.find(
                AdFormat.INTERSTITIAL,
                getNetworkParams().getAdObject()
            )
            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> findLevelPlayAd()
            else -> {
                return getNetworkParams().getAdObject()
            }
        }
    }

    fun findLevelPlayAd(): Any? {
        val secondaryAdNetworkObject = getNetworkParams().getAdObject() ?: return null
        // When no BidMachine interstitial config is registered, the search gets 10 as its third
        // argument.
        val bidMachineConfig = getBidMachineConfig()
        val reflectionData = bidMachineConfig?.levelPlayAdapter

        val secAdNetworkObject = EndCardDialogFactory.find(
            secondaryAdNetworkObject,
            "BidMachine",
            reflectionData?.getMd() ?: 10
        ) ?: return null

        val map = ReflectionUtil.getFieldValue(
            secAdNetworkObject.getTarget(),
            "mAdUnitAdapters",
            Map::class.java
        ) ?: return null

        // The interstitial format key is checked before the "rewardedVideo" entry.
        val adapter = map[LevelPlay.AdFormat.INTERSTITIAL] ?: map["rewardedVideo"] ?: return null
        // If the adapter holds no BidMachineAd at index 0 of "mInterstitialAd", the raw ad object
        // is returned, whereas every earlier miss returns null.
        val bidMachineInnerObject = ReflectionUtil.getFieldValueAt(
            adapter,
            "mInterstitialAd",
            0,
            BidMachineAd::class.java
        ) ?: return getNetworkParams().getAdObject()

        val impressionId = getNetworkParams().getMediatorExtraData().getImpressionId()
        // Without an impression id, the object is still returned but is not cached.
        if (impressionId != null) {
            CachedHolder.store(
                mapOf(
                    impressionId to bidMachineInnerObject
                )
            )
        }

        return bidMachineInnerObject
    }

    fun getBidMachineConfig(): BidMachineConfig? {
        return AdManagerRegistry.getInstance().getAdNetworkConfig(AdSdk.BID_MACHINE, AdFormat.INTERSTITIAL) as? BidMachineConfig
    }

}
