/*
 * A count badge: a fixed-size square FrameLayout pinned to its parent's bottom-end corner with the
 * same margin on every side. It holds one centered white monospace label that auto-sizes between 4
 * and 22sp. setText shows the count zero-padded to two digits, and resetLayout restores the
 * default corner placement.
 */
package app.mute

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import com.elvelin.inventory.renderer.R

@SuppressLint("RestrictedApi", "SetTextI18n")
internal class CountBadgeView(context: Context) : FrameLayout(context) {
    /**
     * Property initializers and init blocks run in declaration order, so size and margin must stay
     * above the first init block, which reads them through createLayoutParams.
     */
    val size = dpToPx(context, BADGE_SIZE_DP)
    val margin = dpToPx(context, BADGE_MARGIN_DP)

    init {
        layoutParams = createLayoutParams()
        background = AppCompatResources.getDrawable(context, R.drawable.control_background)
        visibility = View.VISIBLE
    }

    private val label = AppCompatTextView(context).apply {
        maxLines = 1
        gravity = Gravity.CENTER
        layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }
        text = BADGE_PLACEHOLDER
        setTextColor(Color.WHITE)
        typeface = Typeface.MONOSPACE
        setAutoSizeTextTypeUniformWithConfiguration(4, 22, 1, TypedValue.COMPLEX_UNIT_SP)
    }

    init {
        addView(label)
    }

    /**
     * Each side gets the shared margin plus its argument, so with the zero defaults all four
     * margins equal margin.
     */
    private fun createLayoutParams(
        right: Int = 0,
        bottom: Int = 0,
        left: Int = 0,
        top: Int = 0
    ) = LayoutParams(size, size).apply {
        gravity = Gravity.BOTTOM or Gravity.END
        rightMargin = right + margin
        bottomMargin = bottom + margin
        leftMargin = left + margin
        topMargin = top + margin
    }

    /**
     * Truncates rather than rounds: 35dp at density 2.625 is 91.875, which is stored as 91.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    fun resetLayout() {
        layoutParams = createLayoutParams()
    }

    @MainThread
    fun setText(count: Int) {
        // 7 becomes "07", while 123 stays "123" because padStart only fills up to two characters.
        label.text = count.toString().padStart(2, '0')
    }

    private companion object {
        const val BADGE_PLACEHOLDER = "00"
        const val BADGE_SIZE_DP = 35
        const val BADGE_MARGIN_DP = 10
    }
}
