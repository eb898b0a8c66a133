/*
 * Resolves the myTarget rewarded ad object for loads mediated through MAX, AdMob or GAM, and
 * builds a MyTargetRewardedHandler from the shared params. Other SDKs pass adObject through
 * unchanged. The resolved object is returned, not stored in the params.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.entities.adnetworks.mytarget.MyTargetRewardedConfig
import com.mibefen.sdk.engine.adformat.AdFormat
import com.my.target.common.BaseAd

class MyTargetRewardedWrapper(
    val adNetworkParams: AdNetworkParams,
) : CachedHolder() {
    override fun getNetworkParams(): AdNetworkParams {
        return adNetworkParams
    }

    override fun fetchTarget(): Any? {
        return when (getNetworkParams().adObjectParams.adSdk) {
            com.mibefen.sdk.engine.AdSdk.MAX,
            com.mibefen.sdk.engine.AdSdk.ADMOB,
            com.mibefen.sdk.engine.AdSdk.GAM,
                -> {
                findMyTargetAdObject()
            }

            else -> getNetworkParams().adObject
        }
    }

    override fun createResult(): MyTargetRewardedHandler {
        return MyTargetRewardedHandler(getNetworkParams())
    }

    override fun createAdNetworkUnit(): Void? {
        return null
    }

    /**
     * Returns null when the BaseAd class is absent. Otherwise the registry's MYTARGET rewarded
     * config must be a MyTargetRewardedConfig, because the cast throws on null or on any other
     * type. Its settings.md is then passed to createAdObjectOf.
     */
    private fun findMyTargetAdObject() : Any? {
        return if (isClassAvailable("com.my.target.common.BaseAd")) {

            val config = AdManagerRegistry.getInstance().getConfig(
                com.mibefen.sdk.engine.AdSdk.MYTARGET,
                AdFormat.REWARDED
            )
            val mTargetConfig = config as MyTargetRewardedConfig
            createAdObjectOf(
                AdObjectType.MYTARGET_REWARDED_OBJECT,
                BaseAd::class.java,
                getNetworkParams().adObject,
                mTargetConfig.settings.md,
            )
        } else {
            null
        }
    }
}
