/*
 * Holds a fixed list of fully qualified MRAID and full-screen activity class names and returns
 * that same list on every call.
 */
package p.haeg.ads

object MraidActivityRegistry {
    private val mraidActivityClasses = listOf(
        "com.explorestack.iab.mraid.MraidActivity",
        "io.bidmachine.iab.mraid.MraidActivity",
        "io.bidmachine.rendering.ad.fullscreen.FullScreenActivity"
    )

    fun getMraidActivityClasses(): List<String> = mraidActivityClasses
}
