package com.elvelin.sirius.api

import android.app.Activity

/**
 * Sirius interface for rewarded ad units.
 */
interface RewardedAd {

    /**
     * Sirius listener to be notified of changes to the state of this rewarded ad.
     */
    var listener: RewardedAdListener?

    /**
     * An optional callback to be notified about which ad is going to be shown if not the one that
     * finished earlier loading.
     *
     * Sirius can delay the ad's final show to capture advanced bidding results. Thus the ad that
     * finished to load first may not be the one running the placement at show time.
     *
     * When present, the callback always gets triggered before a successful show starts.
     *
     * @see bestLoadedAd
     */
    var bestLoadedAdListener: BestLoadedAdListener?

    /**
     * If the load process has already started (Sirius sends out at least one ad request to any
     * provider), retrieves the current best AdInfo. Otherwise, returns null.
     */
    val bestLoadedAd : AdInfo?

    /**
     * Load an ad for this placement.
     *
     * @param activity The [Activity] requesting a load. A weak reference to it might be retained
     *   during the ad loading process to communicate with the Internet, modify views, etc by the
     *   provider ad SDKs.
     *
     * @see LoadError
     */
    fun load(activity: Activity)

    /**
     * Show the placement ad.
     *
     * Changes in [RewardedAd.listener] are triggered from here.
     *
     * @param activity The [Activity] requesting a show. A weak reference to it will be retained if
     *   the ad action leaves the app.
     *
     * @see ShowError
     */
    fun show(activity: Activity)

    /**
     * Optional custom parameters provided by the publisher.
     *
     * Pass it before calling [load].
     */
    var customParameters: Map<String, Any>?

}
