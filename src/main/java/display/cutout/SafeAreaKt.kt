/*
 * Derives per-edge safe-area insets from obstruction areas. Each edge helper returns -1 when an
 * area does not touch that edge, otherwise an inset that also depends on corner contact and on
 * portrait versus landscape. For each edge the first area giving a non-negative value wins, and 0
 * is used when none does.
 */
package display.cutout

import app.display.ObstructionSource
import app.privacy.model.ObstructionArea
import felis.support.DisplaySize
import orientation.ScreenOrientation

/**
 * With the area on the bottom edge its height is the inset, but landscape gives 0 when it also
 * touches the left or right edge; for example 400,2300,680,2400 on a 1080x2400 display gives 100.
 */
private fun getBottomSafeArea(
    displaySize: DisplaySize,
    orientation: ScreenOrientation,
    cutOut: ObstructionArea
): Int {
    return when{
        cutOut.bottom != displaySize.height -> -1
        cutOut.left == 0 ->{
            if (orientation.isPortrait()){
                cutOut.bottom - cutOut.top
            } else {
                0
            }

        }
        cutOut.right != displaySize.width -> cutOut.bottom - cutOut.top
        else -> {
            if (orientation.isPortrait()){
                cutOut.bottom - cutOut.top
            } else {
                0
            }
        }
    }
}

/**
 * Since the area starts at x=0, its right edge equals its width; portrait gives 0 when it also
 * touches the top or bottom.
 */
private fun getLeftSafeArea(
    displaySize: DisplaySize,
    orientation: ScreenOrientation,
    cutOut: ObstructionArea
): Int {
    return when{
        cutOut.left != 0 -> -1
        cutOut.top == 0 -> {
            if (orientation.isPortrait()){
                0
            } else {
                cutOut.right
            }
        }
        cutOut.bottom == displaySize.height -> {
            if (orientation.isPortrait()){
                0
            } else {
                cutOut.right
            }
        }
        else -> cutOut.right
    }
}

/**
 * Uses the area's width when it reaches the right edge, with the same portrait corner rule as the
 * left side.
 */
private fun getRightSafeArea(
    displaySize: DisplaySize,
    orientation: ScreenOrientation,
    cutOut: ObstructionArea
): Int {
    return when{
        cutOut.right != displaySize.width -> -1
        cutOut.top == 0 -> {
            if (orientation.isPortrait()){
                0
            } else {
                cutOut.right - cutOut.left
            }
        }
        cutOut.bottom == displaySize.height -> {
            if (orientation.isPortrait()){
                0
            } else {
                cutOut.right - cutOut.left
            }
        }
        else -> cutOut.right - cutOut.left
    }
}

/**
 * The area's bottom is the top inset, so a notch at 440,0,640,80 gives 80, while a landscape
 * corner area gives 0.
 */
private fun getTopSafeArea(
    displaySize: DisplaySize,
    orientation: ScreenOrientation,
    cutOut: ObstructionArea
): Int {
    return when{
        cutOut.top != 0 -> -1
        cutOut.left == 0 -> {
            if (orientation.isPortrait()){
                cutOut.bottom
            } else {
                0
            }

        }
        cutOut.right == displaySize.width -> {
            if (orientation.isPortrait()){
                cutOut.bottom
            } else {
                0
            }
        }
        else -> if (orientation.isPortrait()) cutOut.bottom else cutOut.bottom
    }
}

/**
 * Evaluated lazily, so helpers stop running at the first match; an empty list yields 0.
 */
private fun List<ObstructionArea>.firstNonNegative(
    displaySize: DisplaySize,
    orientation: ScreenOrientation,
    computeSafePosition : (displaySize: DisplaySize, orientation: ScreenOrientation, area: ObstructionArea) -> Int,
) : Int {
    return this.asSequence()
        // Compute the safe position value
        .map { cutOut ->
            computeSafePosition.invoke(displaySize, orientation, cutOut)
        }
        // Find the first one that is non-negative
        .firstOrNull { it >= 0 }
        // If didn't find one, return default value
        ?: 0
}

/**
 * Each edge scans the list on its own, so different areas can supply different edges.
 */
internal fun List<ObstructionArea>.toSafeAreaInsets(
    displaySize: DisplaySize,
    orientation: ScreenOrientation,
) = ObstructionSource.SafeArea(
    top = firstNonNegative(displaySize, orientation, ::getTopSafeArea),
    bottom = firstNonNegative(displaySize, orientation, ::getBottomSafeArea),
    left = firstNonNegative(displaySize, orientation, ::getLeftSafeArea),
    right = firstNonNegative(displaySize, orientation, ::getRightSafeArea),
)
