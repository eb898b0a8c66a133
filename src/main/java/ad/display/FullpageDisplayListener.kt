package ad.display

import android.app.Activity
import app.ads.AdStateListener
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface FullpageDisplayListener {

  /**
   * The listener given replaces any earlier one, null included.
   */
  fun show2(
    activity: Activity,
    displayListener: AdStateListener?
  )

  fun setResultCallback(adLifecycleListener: AdLifecycleListener?)
}
