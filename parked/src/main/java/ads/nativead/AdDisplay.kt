package ads.nativead

import ads.callback.AdEventCallback
import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import app.ads.display.DisplayCallback

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) interface AdDisplay {

    fun isAdReady(): Boolean

    /**
     * Shows the ad using views keyed by name; callback receives the ad's events.
     */
    fun showAd2(
            activity: Activity,
            callback: AdEventCallback,
            views: Map<String, View>
    )

    /** Closes a native ad. Ad must be displayed beforehand, see [showAd2]. */
    fun closeAd()

    /** Sets the given display callback. */
    fun setCallback(callback: DisplayCallback?)
}
