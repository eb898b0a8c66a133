package com.elvelin.sirius.api

import android.app.Activity
import android.view.View

/**
 * Sirius interface for MREC ad units.
 */
interface MrecAd {

    /**
     * Sirius listener to be notified of changes to the state of this MREC ad.
     */
    var listener: MrecAdListener?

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
     * MREC ads are automatically refreshed. Call load only once as a "start refresh" call.
     *
     * @param activity The [Activity] requesting a load. A weak reference to it might be retained
     *   during the ad loading process to communicate with the Internet, modify views, etc by the
     *   provider ad SDKs. A strong reference to the [MrecAd.view] is kept, which must be added to
     *   some view hierarchy to be visible.
     *
     * @see LoadError
     */
    fun load(activity: Activity)

    /**
     * Show the placement ad.
     *
     * Shows are visually represented by [MrecAd.view]. Changes in [MrecAd.listener] are triggered
     * from here.
     *
     * @param activity The [Activity] requesting a show. A weak reference to it will be retained if
     *   the ad action leaves the app.
     *
     * @see ShowError
     */
    fun show(activity: Activity)

    /**
     * An Android View with the current state of this ad.
     *
     * The view is refreshed automatically and made available to parent views at the moment of
     * calling [load].
     *
     * MREC ads are shown outside the scope of Sirius. Thus, it is not necessary to call [show] to
     * visualize this placement content.
     */
    val view: View

    /**
     * Optional custom parameters provided by the publisher.
     *
     * Pass it before calling [load].
     */
    var customParameters: Map<String, Any>?
}
