/*
 * Derives an activity's current screen orientation from the display's rotation and real pixel
 * size.
 */
package orientation

import android.app.Activity
import android.view.Surface
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import felis.support.getDisplay2
import felis.support.getRealSize

@RestrictTo(LIBRARY_GROUP)
object OrientationResolver {

  fun resolve(activity: Activity): ScreenOrientation {
    val display = activity.getDisplay2()
    val displaySize = display.getRealSize()

    // The display size together with the rotation tells the device's natural orientation
    return when (display.rotation) {
      // Each rotation is paired with whether width or height is larger: ROTATION_90 on 2400x1080
      // gives REVERSE_LANDSCAPE, on 1080x2400 REVERSE_PORTRAIT. Equal sides always take the second
      // branch, and any other rotation throws IllegalStateException.
      Surface.ROTATION_0 -> {
        if (displaySize.width < displaySize.height) {
          ScreenOrientation.PORTRAIT
        } else {
          ScreenOrientation.REVERSE_LANDSCAPE
        }
      }
      Surface.ROTATION_90 -> {
        if (displaySize.width > displaySize.height) {
          ScreenOrientation.REVERSE_LANDSCAPE
        } else {
          ScreenOrientation.REVERSE_PORTRAIT
        }
      }
      Surface.ROTATION_180 -> {
        if (displaySize.width < displaySize.height) {
          ScreenOrientation.REVERSE_PORTRAIT
        } else {
          ScreenOrientation.LANDSCAPE
        }
      }
      Surface.ROTATION_270 -> {
        if (displaySize.width > displaySize.height) {
          ScreenOrientation.LANDSCAPE
        } else {
          ScreenOrientation.PORTRAIT
        }
      }
      else -> error("Invalid rotation")
    }
  }
}
