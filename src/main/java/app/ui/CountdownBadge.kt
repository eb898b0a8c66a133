/*
 * Draws a fixed 35 dp square badge in the bottom-end corner of its parent, inset 10 dp on every
 * side. It holds one centred, white, monospaced label that shows a two-digit count. The layout
 * params are built during construction and can be rebuilt later with applyLayoutParams. setText
 * zero-pads the number, so 7 shows as 07 while 123 stays 123. The label auto-sizes between 4 and
 * 22 sp so the digits fit the fixed square.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import compat.DrawableLoader
import drawable.ControlDrawables

@SuppressLint("RestrictedApi", "SetTextI18n")
    internal class CountdownBadge(context: Context) : FrameLayout(context) {
        /**
         * These pixel values are computed once from the screen density and are truncated. At
         * density 1.5, 35 dp gives 52 px and 10 dp gives 15 px.
         */
        val size = context.dpToPx(35)
        val margin = context.dpToPx(10)
        private val label: AppCompatTextView = AppCompatTextView(context)

        init {
            // size and margin are declared above init, so they are already set when
            // buildLayoutParams reads them here.
            layoutParams = buildLayoutParams()
            background = DrawableLoader.getDrawable(context, ControlDrawables.background)
            visibility = VISIBLE
            with(label) {
                maxLines = 1
                gravity = Gravity.CENTER

                // The label fills the whole badge, so centring inside it centres the digits in the
                // square.
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.CENTER
                }
                // Set text to "00" initially
                text = "00"
                setTextColor(Color.WHITE)
                // Use a monospaced font
                typeface = Typeface.MONOSPACE
                // Enable auto-sizing
                setAutoSizeTextTypeUniformWithConfiguration(
                    /* autoSizeMinTextSize   = */ 4,
                    /* autoSizeMaxTextSize   = */ 22,
                    /* autoSizeStepGranularity = */ 1,
                    /* unit = */ TypedValue.COMPLEX_UNIT_SP
                )
            }
            addView(label)
        }

        // Build layout parameters with optional margin adjustments
        private fun buildLayoutParams(
            topMargin: Int = 0,
            rightMargin: Int = 0,
            bottomMargin: Int = 0,
            leftMargin: Int = 0
        ) = LayoutParams(size, size).apply {
            // Each side's margin is the caller's value plus margin; with the default arguments,
            // every side gets just margin.
            gravity = Gravity.BOTTOM or Gravity.END
            this.rightMargin = rightMargin + margin
            this.bottomMargin = bottomMargin + margin
            this.leftMargin = leftMargin + margin
            this.topMargin = topMargin + margin
        }

        // Convert dp to px
        private fun Context.dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()

        /**
         * Assigns a fresh copy of the default params, restoring the size, the bottom-end gravity
         * and the margins.
         */
        fun applyLayoutParams() {
            layoutParams = buildLayoutParams()
        }

        // Show the count padded to two digits
        fun setText(count: Int) {
            label.text = count.toString().padStart(2, '0')
        }

        companion object
    }
