package adapters

import android.app.Activity

/**
 * Extends AdAdapter with presentation through native views and a reward hook.
 */
interface RewardedAdapter : AdAdapter {
    /** Presents the ad using the supplied native [views]. */
    fun showWithViews(activity: Activity, views: NativeAdViews)

    fun onRewardGranted()
}
