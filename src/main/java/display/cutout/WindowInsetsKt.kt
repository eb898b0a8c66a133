/*
 * Snapshots the cutout insets of a WindowInsets into a CutoutInsets, choosing which insets to read
 * by platform level.
 */
package display.cutout

import android.os.Build
import android.view.WindowInsets

/**
 * Creates a safe eager snapshot of the given [WindowInsets] instance.
 */
fun WindowInsets.toCutoutInsets() : CutoutInsets {
    @Suppress("DEPRECATION")
    return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getInsets(WindowInsets.Type.displayCutout())
            .let {
                CutoutInsets(
                    left = it.left,
                    top = it.top,
                    right = it.right,
                    bottom = it.bottom
                )
            }
    } else {
        // Before API 30 the system window insets are read, which also cover system bars, not only
        // the cutout.
        CutoutInsets(
            left = systemWindowInsetLeft,
            top = systemWindowInsetTop,
            right = systemWindowInsetRight,
            bottom = systemWindowInsetBottom
        )
    }
}
