/*
 * Finds the display an activity is on and reads its full pixel size.
 */
package felis.support

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import androidx.annotation.RestrictTo
import com.elvelin.felis.errorreporting.FelisErrorReporting

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun Activity.getDisplay2(): Display {
    return if (Build.VERSION.SDK_INT >= 30) {
        // On API 30 and up, a null display is reported as non-fatal, and the display with id 0,
        // the default display, is fetched from DisplayManager instead.
        display ?: run {
            FelisErrorReporting.reportNonFatalError(
                DisplayNullException()
            )
            (getSystemService("display") as DisplayManager).getDisplay(0)
        }
    } else windowManager.defaultDisplay
}

// Returns the real size of this display
@Suppress("DEPRECATION")
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun Display.getRealSize(): DisplaySize {
    val displayMetrics = DisplayMetrics()
    // Real metrics include system decoration areas that the plain metrics may leave out.
    getRealMetrics(displayMetrics)
    return DisplaySize(displayMetrics.widthPixels, displayMetrics.heightPixels)
}
