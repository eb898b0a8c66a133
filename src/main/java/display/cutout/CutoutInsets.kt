package display.cutout

/**
 * Snapshot of display cutout insets measured in pixels.
 */
data class CutoutInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
