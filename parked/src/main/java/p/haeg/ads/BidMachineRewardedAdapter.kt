/*
 * Adapts rewarded ads from the BID_MACHINE SDK. createAdapter builds the AdNetworkRequest that is
 * passed to the superclass constructor, so the companion helpers run before any instance state
 * exists. The init block then registers the ad object. loadPlayer wraps the loaded data in a
 * RewardedMediaPlayer. The display callbacks end by posting ON_AD_PLAYER_DATA_READY on the event
 * bus.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import ti.h1_2

class BidMachineRewardedAdapter(adNetworkParams: AdNetworkParams) :
    AdNetworkAdapter<Any?>(adNetworkParams, createAdapter(adNetworkParams), false) {

    init {
        // Registers the ad object and mediator data with the base adapter. The third argument is
        // passed as null.
        super.initAd(adNetworkParams.adObject(), adNetworkParams.mediatorExtraData, null)
    }

    override fun loadPlayer(data: Any?, info: AdInfo2?) {
        // If the data, the info or a matching ad instance is missing, the method returns without a
        // player and leaves the player field unchanged.
        if (data == null) return
        val adInfo = info ?: return
        val adInstance = adData().adInstance() as? AdAdapterBase ?: return
        player =
            RewardedMediaPlayer(
                data,
                adNetworkRequest()?.config()?.displayActivityClassNameList,
                AdFormat.REWARDED,
                adInfo,
                adInstance,
                eventBus()
            )
    }

    override fun onAdActivityDisplayed(activity: Activity?) {
        super.onAdActivityDisplayed(activity)
        eventBus().post(AdSdkEvent.ON_AD_PLAYER_DATA_READY, activity)
    }

    /**
     * A non-Activity ad becomes null through the safe cast, and the data-ready event is still
     * posted, with a null activity.
     */
    override fun onAdDisplayed(ad: Any?) {
        onAdActivityDisplayed(ad as? Activity)
    }

    companion object {
        private fun buildPlayerConfig(
            adNetworkParams: AdNetworkParams
        ): PlayerConfig {
            val adManagerRegistry = AdManagerRegistry.getInstance()
            val adConfig = adManagerRegistry.getConfig(
                AdSdk.BID_MACHINE,
                AdFormat.REWARDED
            ) as? BidMachineRewardedConfig
            // pollerParams stays null when the registry has no BidMachineRewardedConfig or the
            // config has no poller details. The base request is built either way.
            val config = adConfig?.pollerDetails()?.let {
                PollerParams(
                    timeoutFlow = it.timeoutMS,
                    initialDelayFlow = it.initialDelayMS,
                    delayMultiplier = it.delayMultiplier,
                    scope = adNetworkParams.coroutineScope(),
                    dispatcher = h1_2.c(),
                    prefEntryData = "javaClassBm_Shared_Pref_key",
                    className = "javaClass"
                )
            }

            return PlayerConfig(
                baseRequest = AdRequestData(
                    adSdk = AdSdk.BID_MACHINE,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.VAST,
                    scope = adNetworkParams.coroutineScope(),
                    executionContext = h1_2.a(),
                    dispatcher = h1_2.c(),
                    tag = null,
                    playerConfigOwner = PlayerConfigOwner.AD,
                    adObjectType = AdObjectType.BID_MACHINE_REWARDED_MEDIA_PLAYER,
                    pollerParams = config
                )
            )
        }

        /**
         * This is called inside the constructor's superclass argument, so it may use only
         * adNetworkParams and not instance members.
         */
        fun createAdapter(
            adNetworkParams: AdNetworkParams
        ): AdNetworkRequest = AdNetworkRequest(
            FeaturesParams(
                eventBus = adNetworkParams.eventBus(),
                scope = adNetworkParams.coroutineScope(),
                sdk = AdSdk.BID_MACHINE,
                displayActivityClassNameList = listOf(
                    "com.explorestack.iab.vast.activity.VastActivity",
                    "io.bidmachine.iab.vast.activity.VastActivity"
                ),
                adFormat = AdFormat.REWARDED,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                waterfallMediatorAdUnitId = adNetworkParams.mediatorExtraData
                    .mediatorAdUnitId(),
                playerConfig = buildPlayerConfig(adNetworkParams)
            )
        )
    }
}
