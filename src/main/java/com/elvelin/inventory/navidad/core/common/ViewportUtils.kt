/*
 * Builds a safe area for the given orientation from the obstruction source's current value. In
 * landscape it widens the left and right insets by 15% of the screen width, converting through dp
 * and back to pixels.
 */
package com.elvelin.inventory.navidad.core.common

import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import app.display.ObstructionSource
import kotlin.math.roundToInt

@RestrictTo(LIBRARY_GROUP)
internal fun ObstructionSource.adjustBoundsForOrientation(orientation: Int): ObstructionSource.SafeArea {
    val current = observeSafeArea().value
    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    // 15% of the screen width, in dp
    val sideInset = (pxToDp(screenWidth) * 0.15).roundToInt()

    // For example, 1080 px at density 2.75 gives 392 dp and a sideInset of 59, and dpToPx then
    // adds 162 px to each side.
    return when (orientation) {
        // In landscape the left and right insets are widened by sideInset
        Configuration.ORIENTATION_LANDSCAPE -> ObstructionSource.SafeArea(
            current.top,
            current.bottom,
            current.left + dpToPx(sideInset),
            current.right + dpToPx(sideInset)
        )
        else -> ObstructionSource.SafeArea(
            current.top,
            current.bottom,
            current.left,
            current.right,
        )
    }
}
