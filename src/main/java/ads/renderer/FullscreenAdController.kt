package ads.renderer

import android.app.Activity

/**
 * Simple interface providing basic logic for a full-screen ad controller
 */
interface FullscreenAdController {
    /**
     * Mirrors ViewAdState as its own type. Comparing it with the view controller's state needs an
     * explicit mapping.
     */
    enum class FullscreenAdState {
        IDLE,
        LOADING,
        LOADED,
        SHOWN,
    }

    /**
     * Current state of the ad
     */
    val state: FullscreenAdState

    /**
     * Load an ad
     *
     * @param activity Activity to execute at
     * @param adUnitId Ad unit id to load with
     */
    fun load(activity: Activity, adUnitId: String)

    /**
     * Show an ad
     *
     * @param activity Activity to execute at
     */
    fun show(activity: Activity)

    /**
     * Destroy self
     */
    fun destroy()
}
