package app.obstructions

import android.app.Activity
import android.graphics.Rect
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import androidx.annotation.RequiresApi
import app.display.DisplayLogs
import app.display.ObstructionsProvider
import app.environment.EnvironmentInfo
import app.logging2.getLogger
import app.privacy.model.ObstructionArea
import display.cutout.clampRectsToSize
import display.cutout.isAtLeastP
import display.cutout.isCutoutClear
import display.cutout.scaleRects
import display.cutout.toCutoutInsets
import display.cutout.toObstructionAreas
import felis.support.display2
import felis.support.realSize
import orientation.ScreenOrientation

/**
 * A [ObstructionsProvider] that only works on Android P and above.
 */
class CutoutObstructionsProvider(
    private val environmentInfo: EnvironmentInfo
) : ObstructionsProvider {

    /**
     * Holds the insets last passed to setWindowInsets; it stays null until then, and
     * hasSignificantInsets treats null as significant.
     */
    private var windowInsets: WindowInsets? = null

    /**
     * Get the bounding rectangles of display cutouts using Android SDK.
     *
     * Implementation detail:
     * - [VERSION_CODES.P] - WindowInsets, DisplayCutout
     * - [VERSION_CODES.Q] - Display, DisplayCutout
     *
     * @param view used to get the [DisplayCutout]. Typically, this is the Window's decorView.
     * @return A list of bounding rectangles for each display cutout, or null if there is no cutout or the list is empty.
     */
    @RequiresApi(VERSION_CODES.P)
    private fun getCutoutBoundingRects(view: View): List<Rect>? {
        val popularCutout = getDisplayCutout(view)

        if (popularCutout == null) {
            getLogger().verbose(DisplayLogs.tag(), "Device does not have display cutouts")
            return null
        }

        // An empty list is folded into null, so callers get a single "no cutout" result.
        val boundingRects = popularCutout.boundingRects
            .takeIf { it.isNotEmpty() }

        if (boundingRects == null) {
            getLogger().verbose(DisplayLogs.tag(), "Device reports empty list of display cutout bounding rectangles")
        }

        return boundingRects
    }

    /** Helper function to get `DisplayCutout` on Android P and above. */
    @RequiresApi(VERSION_CODES.P)
    private fun getDisplayCutout(view: View): DisplayCutout? {
        // Android Q and above:
        // - DisplayCutout is accessible via the associated display object
        if (SDK_INT >= VERSION_CODES.Q) {
            // view.display is null when the view is not attached to a window, so the view must be
            // attached here.
            return view.display.cutout
        }

        // Android P:
        // - DisplayCutout is accessible via the WindowInsets
        // - WindowInsets is nullable
        return view.rootWindowInsets?.displayCutout
    }

    private fun isViewAtScreenOrigin(view: View): Boolean {
        val locations = IntArray(2)
        // Index 0 receives the on-screen x and index 1 the y.
        view.getLocationOnScreen(locations)
        return (locations[0] + locations[1]) == 0
    }

    // Detect the [content] offset to see if it looks like a cutout.
    override suspend fun getObstructions(activity: Activity, orientation: ScreenOrientation): List<ObstructionArea>? {
        val isAtLeastAndroidP = isAtLeastP()

        if (!isAtLeastAndroidP) {
            return null
        }

        // The cutout API is not used on OnePlus A6003 and A6013.
        val hasOnePlusA6x = environmentInfo.deviceInfo.model.equals("ONEPLUS A6003", true) ||
                environmentInfo.deviceInfo.model.equals("ONEPLUS A6013", true)

        if (hasOnePlusA6x && isAtLeastAndroidP) {
            return null
        }

        // Take a top level view, spanning the full window.
        val view = activity.window.decorView

        // Window insets caught by the activity, see [setWindowInsets].
        val isWindowInsetsSignificant = hasSignificantInsets()

        // With insignificant insets, skip windows whose content view starts at the screen origin (0,0).
        val isWindowInsetsInsignificant = !isWindowInsetsSignificant

        // If no real cutout inset was caught and the content starts at (0,0), no obstruction is
        // reported, and a chained provider can try next.
        if (isWindowInsetsInsignificant && isViewAtScreenOrigin(view.findViewById(android.R.id.content))) {
            return null
        }

        // Skip if we can't get the bounding rectangles of display cutout.
        val cutoutRects = getCutoutBoundingRects(view) ?: return null

        getLogger().warn(DisplayLogs.tag(), "Display obstructions are retrieved from Android SDK")

        // Real size of the activity's display.
        val displaySize = activity.display2.realSize

        val appScale = environmentInfo.deviceInfo.getAppScale(activity)

        // Skip scaling when there is no app scale or the cutout rectangles already fit the display.
        val skipScaling = appScale == 1.0f || isCutoutClear(view, cutoutRects, displaySize, appScale)

        if (skipScaling) {
            getLogger().verbose(DisplayLogs.tag(), "Display cutout is already downscaled (appScale: '$appScale')")
        } else {
            // Scale the position/size of the cutout by the application scale.
            getLogger().verbose(DisplayLogs.tag(), "Display cutout is not downscaled, apply application scale (appScale: '$appScale')")
            cutoutRects.scaleRects(appScale)
        }

        // Keep the cutout rectangles within the display size.
        cutoutRects.clampRectsToSize(displaySize)

        // The rects are scaled before they are clamped, so the clamp applies to the final scaled
        // coordinates.
        return cutoutRects.toObstructionAreas()
    }

    /**
     * Check if the caught window insets are significant: true unless their cutout insets are at most 1 on every side.
     */
    fun hasSignificantInsets(): Boolean {
        // If no insets have been caught yet, they count as significant, and the origin check in
        // getObstructions is skipped.
        val cutout = windowInsets?.toCutoutInsets()

        if (cutout == null) {
            return true
        }

        // Insets of 0 or 1 on every side, e.g. (1, 0, 0, 1), count as insignificant.
        val fillWithSubPixels = cutout.left <= 1 &&
                cutout.top <= 1 &&
                cutout.right <= 1 &&
                cutout.bottom <= 1

        return !fillWithSubPixels
    }

    /**
     * The last value set wins, and getObstructions reads whatever value is current when it runs.
     */
    fun setWindowInsets(insets: WindowInsets?) {
        windowInsets = insets
    }
}
