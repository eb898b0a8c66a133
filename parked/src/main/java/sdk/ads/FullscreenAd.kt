package sdk.ads

import android.app.Activity
import androidx.annotation.RestrictTo
import app.privacy.config.PrivacyConfiguration
import model.AdPlacementConfig

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface FullscreenAd {

    /**
     * The outcome arrives through onLoaded or onError, not as a return value.
     */
    fun load(
        activity: Activity,
        config: AdPlacementConfig,
        onLoaded: (LoadState) -> Unit,
        onError: (PrivacyConfiguration) -> Unit
    )

    /*
     * Show full screen ad.
     *
     * 'activity' - activity displaying the ad.
     * 'listener' - listener with methods to handle showing events scenarios.
     * */
    suspend fun presentAd(activity: Activity, listener: AdLoadListener)

    /*
     * Get ad state.
     * */
    fun getState(): AdDisplayState?

    fun destroy()
}
