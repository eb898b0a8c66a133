/*
 * Holds a fixed, read-only list of seven com.mbridge.msdk activity class names for reward video,
 * interstitial and common activities. getActivities returns the same list on every call.
 */
package p.haeg.ads

object MbRewardActivities {
    private val MB_REWARD_ACTIVITIES = listOf(
        "com.mbridge.msdk.newreward.player.MBRewardVideoActivity",
        "com.mbridge.msdk.config.activity.MBRewardVideoActivity",
        "com.mbridge.msdk.reward.player.MBRewardVideoActivity",
        "com.mbridge.msdk.interstitial.view.MBInterstitialActivity",
        "com.mbridge.msdk.activity.DomainMBCommonActivity",
        "com.mbridge.msdk.activity.MBBaseActivity",
        "com.mbridge.msdk.activity.MBCommonActivity",
    )
    fun getActivities(): List<String> = MB_REWARD_ACTIVITIES
}
