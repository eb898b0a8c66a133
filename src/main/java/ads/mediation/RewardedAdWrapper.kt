/*
 * Extends RewardedAd with a suspending activity-based load and a show call that reports through
 * AdStateListener.
 */
package ads.mediation

import android.app.Activity
import app.ads.AdLoadListener
import app.ads.AdStateListener
import com.elvelin.sirius.api.RewardedAd

interface RewardedAdWrapper : RewardedAd {
    suspend fun loadRewardedAd(activity: Activity, adLoadListener: AdLoadListener)
    fun showRewardedAd(activity: Activity, adStateListener: AdStateListener)
}
