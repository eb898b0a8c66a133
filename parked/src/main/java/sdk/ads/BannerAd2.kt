package sdk.ads

import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import com.elvelin.inventory.api.ads.AdSize
import model.AdViewHandle

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface BannerAd2 : FullscreenAd {

    /**
     * The result is nullable, so callers must handle a missing view handle.
     */
    fun createView(activity: Activity): AdViewHandle?

    /*
    * Show ad when ad is loaded.
    *
    * Returns the banner ad view.
    * */
    fun show(): View?

    /*
    * Set listener to handle various events for the banner ad.
    *
    * 'eventListener' - event listener.
    * */
    fun setEventListener(eventListener: AdSize)
}
