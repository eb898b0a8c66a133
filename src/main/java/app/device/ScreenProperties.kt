/*
 * Screen pixel dimensions plus layout size bits and density.
 */
package app.device

data class ScreenProperties(
    val width: Int,
    val height: Int,
    private val size: Int,
    private val dpi: Int
)
