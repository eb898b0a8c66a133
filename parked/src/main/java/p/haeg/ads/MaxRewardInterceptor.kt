/*
 * Delivers MAX rewards directly. It pulls the MaxReward out of the ad's MediationAdapterBase and
 * takes the listener from a reference held in the params. It then calls onUserRewarded with the
 * referenced MaxAd. The Factory builds an interceptor only when all three AppLovin classes it
 * depends on are present.
 */
package p.haeg.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.adapters.MediationAdapterBase

internal class MaxRewardInterceptor(
    mediationRewardInterceptorParams: MediationRewardParams<MaxRewardedAdListener>
) : RewardInterceptorBase<MaxRewardedAdListener, MaxReward>(mediationRewardInterceptorParams) {

    override fun extractReward(ad: Any): MaxReward? {
        // Two-stage search: the inner call finds the adapter within the ad using adapterMd, and
        // the outer call finds the reward within that adapter using rewardMd.
        return EndCardDialogFactory.extract(
            AdObjectType.UNCACHEABLE,
            MaxReward::class.java,
            EndCardDialogFactory.extract(
                AdObjectType.UNCACHEABLE,
                MediationAdapterBase::class.java,
                ad,
                params.mdSettings.adapterMd
            ),
            params.mdSettings.rewardMd
        )
    }

    override fun extractListener(ad: Any): MaxRewardedAdListener? {
        return (params.listenerReference?.get() as MaxRewardedAdListener?)
    }

    override fun notifyUserRewarded(rewardListener: MaxRewardedAdListener?, reward: MaxReward?) {
        // Nothing is sent when no reward was found or when the referenced ad is not a MaxAd.
        reward ?: return
        (params.adReference.get() as? MaxAd?)?.let {
            rewardListener?.onUserRewarded(it, reward)
        }
    }

    companion object Factory {
        fun createInterceptor(
            mediationRewardInterceptorParams: MediationRewardParams<MaxRewardedAdListener>,
        ): MaxRewardInterceptor? {
            return if (ClassChecker.isClassAvailable("com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener") &&
                ClassChecker.isClassAvailable("com.applovin.mediation.MaxReward") &&
                ClassChecker.isClassAvailable("com.applovin.mediation.adapters.MediationAdapterBase")
            ) {
                MaxRewardInterceptor(mediationRewardInterceptorParams)
            } else {
                null
            }
        }
    }
}
