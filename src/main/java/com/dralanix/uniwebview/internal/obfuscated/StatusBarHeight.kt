/*
 * Returns the status bar height in pixels from the platform's status_bar_height dimension, or 0
 * when the window state suggests the bar takes up no space.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager

internal object StatusBarHeight {
    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        var result = 0
        var resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")

        // getIdentifier returns 0 when the resource is missing, so the result stays 0.
        if (resourceId > 0) {
            result = activity.resources.getDimensionPixelSize(resourceId)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // android 11+, using WindowInsets
            val windowInsets = activity.window.decorView.rootView.rootWindowInsets
            val insets = windowInsets?.getInsets(WindowInsets.Type.statusBars())
            // If insets are unavailable, the comparison with 0 fails and the resource height is
            // returned.
            return if (insets?.top == 0) 0 else result
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // android 9+, using LAYOUT_IN_DISPLAY_CUTOUT_MODE
            val status = activity.window.attributes.layoutInDisplayCutoutMode ==
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            // On API 28 and 29, the height is reported only when cutout mode is NEVER.
            return if (status) result else 0
        } else {
            // Earlier version, using result
            return result
        }
    }
}
