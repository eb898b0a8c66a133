package app.rtb.creative

import android.content.Context

/** The screen's pixel ratio (pxratio of the RTB device). */
object ScreenDensity {
    fun of(context: Context): Float = context.resources.displayMetrics.density
}
