package sdk.ads

import android.app.Activity
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface NativeAd : FullscreenAd {

    /**
     * Declared separately from the destroy() inherited from FullscreenAd.
     */
    fun closeAd()

    /*
    * Show ad when ad is loaded.
    * */
    fun showNative(activity: Activity, views: NativeAdViews)
}
