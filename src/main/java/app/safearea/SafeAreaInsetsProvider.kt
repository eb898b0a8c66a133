package app.safearea

import android.app.Activity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.elvelin.sirius.api.SafeAreaInsets
import kotlin.math.max

internal fun safeAreaInsets(activity: Activity): SafeAreaInsets {
    val rootWindowInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
    // Null until the decor view is attached to a window.
    if (rootWindowInsets == null) {
        return emptyInsets
    }

    // Get the insets of the two inset types to combine.
    val defaultInsets: Insets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
    val displayCutoutInsets: Insets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())

    // Select the largest value on each side from either
    // set of insets.
    return SafeAreaInsets(
        left = max(defaultInsets.left, displayCutoutInsets.left),
        top = max(defaultInsets.top, displayCutoutInsets.top),
        right = max(defaultInsets.right, displayCutoutInsets.right),
        bottom = max(defaultInsets.bottom, displayCutoutInsets.bottom)
    )
}
