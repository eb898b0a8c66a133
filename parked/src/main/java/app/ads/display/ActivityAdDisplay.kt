package app.ads.display

import android.app.Activity
import ads.callback.AdEventCallback
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ActivityAdDisplay {

  /**
   * The callback given replaces any earlier one, null included.
   */
  fun show3(
    activity: Activity,
    callback: AdEventCallback?
  )

  fun setCallback(displayCallback: DisplayCallback?)
}
