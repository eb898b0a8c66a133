package sdk.ads

import android.app.Activity
import androidx.annotation.RestrictTo

/**
 * Shown on an Activity, unlike ViewAd, whose show returns a View.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface InterstitialAd2 : FullscreenAd {

    /*
    * Show ad when ad is loaded.
    * */
    fun show(activity: Activity)
}
