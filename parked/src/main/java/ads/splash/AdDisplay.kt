/*
 * Contract for showing a splash ad on an activity, with an event callback and an optional display
 * callback.
 */
package ads.splash

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.callback.AdEventCallback
import app.ads.display.DisplayCallback

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface AdDisplay {

    fun show2(activity: Activity, callback: AdEventCallback)

    fun setCallback(callback: DisplayCallback?)
}
