/*
 * Gives an ad's size in density-independent pixels: interstitials take the full screen's width and
 * height converted from pixels, while other formats get a fixed 320 by 50.
 */
package app.mraid

import ads.format.AdFormat2
import android.content.Context

class AdSize(private val context: Context, private val placement: AdFormat2) {
    val width: Int
        get() = if (placement == AdFormat2.INTERSTITIAL) {
            pxToDp(context.resources.displayMetrics.widthPixels, context)
        } else {
            320       // Some default
        }

    val height: Int
        get() = if (placement == AdFormat2.INTERSTITIAL) {
            pxToDp(context.resources.displayMetrics.heightPixels, context)
        } else {
            50           // Some default
        }
}
