/*
 * Maps an obstruction area from portrait coordinates into the frame of another orientation,
 * measuring against the display size turned to portrait so either input shape gives the same
 * result.
 */
package display.cutout

import app.privacy.model.ObstructionArea
import felis.support.DisplaySize
import orientation.ScreenOrientation

internal fun ObstructionArea.rotateToOrientation(
    targetOrientation: ScreenOrientation,
    displaySize: DisplaySize,
): ObstructionArea {
    // Portrait is the source frame, so the area comes back unchanged.
    if (targetOrientation == ScreenOrientation.PORTRAIT) return this
    val portraitSize = displaySize.toPortrait()

    return when (targetOrientation) {
        // Turned 180 degrees: with portrait width 1080, left 0 and right 100 become left 980 and
        // right 1080, and top and bottom flip against the height.
        ScreenOrientation.REVERSE_PORTRAIT -> {
            ObstructionArea(
                portraitSize.width - right,
                portraitSize.height - bottom,
                portraitSize.width - left,
                portraitSize.height - top,
                isTransparent = this.isTransparent
            )
        }

        ScreenOrientation.REVERSE_LANDSCAPE -> {
            ObstructionArea(
                top,
                portraitSize.width - right,
                bottom,
                portraitSize.width - left,
                isTransparent = this.isTransparent
            )
        }

        ScreenOrientation.LANDSCAPE -> {
            ObstructionArea(
                portraitSize.height - bottom,
                left,
                portraitSize.height - top,
                right,
                isTransparent = this.isTransparent
            )
        }

        else -> throw IllegalStateException("\'$targetOrientation\' not supported")
    }
}
