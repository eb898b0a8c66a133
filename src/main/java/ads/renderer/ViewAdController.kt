package ads.renderer

import android.app.Activity
import android.view.View

/**
 * Simple interface providing basic logic for a view-based ad controller
 */
interface ViewAdController {
    /**
     * Same four states as FullscreenAdState, but a separate type, so the two controller kinds'
     * states cannot be mixed without mapping.
     */
    enum class ViewAdState {
        IDLE,
        LOADING,
        LOADED,
        SHOWN,
    }

    /**
     * Current state of the ad
     */
    val state: ViewAdState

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
    fun show(activity: Activity): View?

    /**
     * Destroy self
     */
    fun destroy()
}
