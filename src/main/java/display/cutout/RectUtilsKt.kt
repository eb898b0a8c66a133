package display.cutout

import android.graphics.Rect
import androidx.annotation.FloatRange
import app.privacy.model.ObstructionArea
import app.util.roundUpToInt
import felis.support.DisplaySize

/**
 * Divides the coordinates of the [Rect]s by a [scale].
 */
internal fun List<Rect>.scaleRects(@FloatRange(from = 1.0) scale: Float) {
    // Mutates the rects in place. Left and top truncate while right and bottom go through
    // roundUpToInt, so the far edges are not cut short by truncation.
    forEach {
        it.left = (it.left.toFloat() / scale).toInt()
        it.right = (it.right.toFloat() / scale).roundUpToInt()
        it.top = (it.top.toFloat() / scale).toInt()
        it.bottom = (it.bottom.toFloat() / scale).roundUpToInt()
    }
}

/**
 * Translates the coordinates of the [Rect]s so that they fit within the [size].
 */
internal fun List<Rect>.clampRectsToSize(size: DisplaySize) {
    // Shifts rather than crops, keeping the size unless an edge reaches 0. E.g. width 1080, left
    // 1000, right 1100 moves by 20 to 980..1080.
    forEach {
        if (it.right > size.width) {
            val aboveOffset = it.right - size.width
            it.right = kotlin.math.max(0, it.right - aboveOffset)
            it.left = kotlin.math.max(0, it.left - aboveOffset)
        }

        if (it.bottom > size.height) {
            val aboveOffset = it.bottom - size.height
            it.bottom = kotlin.math.max(0, it.bottom - aboveOffset)
            it.top = kotlin.math.max(0, it.top - aboveOffset)
        }
    }
}

/**
 * Converts [List<Rect>][Rect] to [List<ObstructionArea>][ObstructionArea]. Keeps the same order.
 */
internal fun List<Rect>.toObstructionAreas(): List<ObstructionArea> {
    return this.map { rect: Rect ->
        ObstructionArea(
            rect.left,
            rect.top,
            rect.right,
            rect.bottom,
            isTransparent = false
        )
    }
}
