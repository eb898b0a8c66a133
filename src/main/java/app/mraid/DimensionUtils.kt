package app.mraid

import android.content.Context
import kotlin.math.roundToInt

/**
 * Convenience method to convert pixels to density-independent pixels.
 */
fun pxToDp(dimension: Int, context: Context): Int {
    // Rounds to nearest. For example, 1080 px at density 2.75 gives 393 dp.
    return (dimension / context.resources.displayMetrics.density).roundToInt()
}
