/*
 * Maps three screen orientation choices to the matching Android ActivityInfo screen orientation
 * constants.
 */
package ads.vast2

enum class Orientation(private val orientation: Int) {
    PORTRAIT(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    UNSPECIFIED(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
}
