package sdk.ads

import android.app.Activity
import androidx.annotation.RestrictTo

/**
 * Same show contract as InterstitialAd2: the ad is displayed on the given Activity.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface RewardedAd2 : FullscreenAd {

    /*
    * Show ad when ad is loaded.
    * */
    fun show(activity: Activity)
}
