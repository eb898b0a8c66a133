package sdk.ads

import android.view.View
import androidx.annotation.RestrictTo

/**
 * show returns a View for the caller to place, and it may be null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ViewAd : FullscreenAd {

    /*
    * Show ad when ad is loaded.
    *
    * Returns view.
    * */
    fun show(): View?
}
