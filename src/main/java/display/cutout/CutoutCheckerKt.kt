package display.cutout

import android.graphics.Rect
import android.view.View
import app.util.roundUpToInt
import felis.support.DisplaySize

/**
 * Bottom-edge counterpart of checkTopCutout. Null means no rule here applies, and the caller then
 * treats the cutout as clear.
 */
private fun checkBottomCutout(
    cutout: Rect,
    appDisplaySize: DisplaySize,
    physicalScreenSize: DisplaySize,
    insets: CutoutInsets
): Boolean? {
    return when {
        insets.bottom != 0 -> {
            // If device reports a bottom safe area,
            // check if the cutout height is equal or lower to it.
            cutout.height() <= insets.bottom
        }
        cutout.left == 0 -> {
            // Cutout touches the left edge. Check if its width fits
            // in the left safe area reported by the device.
            cutout.width() <= insets.left
        }
        cutout.right == appDisplaySize.width || cutout.right == physicalScreenSize.width -> {
            // Cutout touches the right edge. Check if its width fits
            // in the right safe area reported by the device.
            cutout.width() <= insets.right
        }
        else -> {
            // Not handled
            null
        }
    }
}

/**
 * Only the first bounding rect is judged, so boundingRects must not be empty. Returns true when
 * the cutout fits its reported inset and also when no rule applies.
 */
internal fun isCutoutClear(
    view: View,
    boundingRects: List<Rect>,
    appDisplaySize: DisplaySize,
    appScale: Float
): Boolean {

    // Edge tests accept either size, so a cutout reported in app pixels or in scaled pixels still
    // matches; e.g. 1080 wide at scale 1.5 gives 1620.
    val physicalScreenSize = DisplaySize(
        width = appDisplaySize.width.times(appScale).roundUpToInt(),
        height = appDisplaySize.height.times(appScale).roundUpToInt()
    )

    val cutout = boundingRects[0]
    val rootWindowInsets = view.rootWindowInsets
    val insets = rootWindowInsets.toCutoutInsets()

    // Top is tested before bottom and left before right, so a rect touching two edges is judged
    // only by the first matching edge.
    return when {
        cutout.top == 0 -> checkTopCutout(cutout, appDisplaySize, physicalScreenSize, insets)
        cutout.bottom == appDisplaySize.height || cutout.bottom == physicalScreenSize.height -> checkBottomCutout(
            cutout,
            appDisplaySize,
            physicalScreenSize,
            insets
        )
        cutout.left == 0 -> fitsLeftInset(cutout, insets)
        cutout.right == appDisplaySize.width || cutout.right == physicalScreenSize.width -> fitsRightInset(cutout, insets)
        else -> null
    } ?: true
}

private fun fitsLeftInset(
    cutout: Rect,
    insets: CutoutInsets
): Boolean {
    return cutout.width() <= insets.left
}

private fun fitsRightInset(
    cutout: Rect,
    insets: CutoutInsets
): Boolean {
    return cutout.width() <= insets.right
}

private fun checkTopCutout(
    cutout: Rect,
    appDisplaySize: DisplaySize,
    physicalScreenSize: DisplaySize,
    insets: CutoutInsets
): Boolean? {
    return when {
        insets.top != 0 -> {
            // If device reports a top safe area,
            // check if the cutout height is equal or lower to it.
            cutout.height() <= insets.top
        }
        cutout.left == 0 -> {
            // Cutout touches the left edge. Check if its width fits
            // in the left safe area reported by the device.
            cutout.width() <= insets.left
        }
        cutout.right == appDisplaySize.width || cutout.right == physicalScreenSize.width -> {
            // Cutout touches the right edge. Check if its width fits
            // in the right safe area reported by the device.
            cutout.width() <= insets.right
        }
        else -> {
            // Not handled
            null
        }
    }
}
