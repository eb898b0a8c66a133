/*
 * Hosts one rendered banner ad view, centered horizontally, and sizes itself from the ad size plus
 * padding taken from the safe-area insets. Changing the ad size, insets or anchor runs applyAdSize
 * or applySafeAreaPadding, and each padding change re-runs the sizing so the height includes the
 * new padding. While the view is attached to a window that has no focus, padding is deferred
 * through layoutPending and applied in onWindowFocusChanged when focus returns.
 */
package ui.banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import adformat.siriusLogger
import app.safearea.emptyInsets
import com.elvelin.inventory.api.adsize.AdSize
import com.elvelin.inventory.api.adsize.AdSizeBase
import com.elvelin.inventory.api.adsize.A11MrecSize
import com.elvelin.sirius.api.BannerAnchor
import com.elvelin.sirius.api.SafeAreaInsets
import kotlin.math.roundToInt

/**
 * Heights in dp for the fixed-size formats. For example, dpToPx turns 50 dp at density 2.75 into
 * 137.5, rounded to 138 px.
 */
private const val BANNER_REFERENCE_HEIGHT_DP = 50
private const val MREC_REFERENCE_HEIGHT_DP = 250

class BannerAdContainer(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var safeAreaInsets: SafeAreaInsets = emptyInsets
    private var adSize: AdSizeBase? = null
    /**
     * When non-null, this value is used instead of hasWindowFocus() to decide whether padding is
     * deferred.
     */
    internal var windowFocusOverride: Boolean? = null
    private var layoutPending = false

    init {
        clipChildren = false
        clipToPadding = false
    }

    var safeAreaAnchor: BannerAnchor = BannerAnchor.NONE
        set(value) {
            if (field == value) return
            field = value
            applySafeAreaPadding()
        }

    private fun applyAdSize(size: AdSizeBase) {
        // Padding is added only to fixed pixel heights, and WRAP_CONTENT passes through unchanged.
        // For example, Standard at density 2 with 24 px top padding gives 100 + 24 = 124 px.
        val heightPx = getHeightForSize(size).let { heightPx ->
            if (heightPx > 0) heightPx + paddingTop + paddingBottom else heightPx.toInt()
        }
        val currentLayoutParams = layoutParams

        layoutParams = currentLayoutParams?.apply {
            width = LayoutParams.MATCH_PARENT
            height = heightPx
        } ?: LayoutParams(
            LayoutParams.MATCH_PARENT,
            heightPx,
        )
        // The minimum height keeps the reference height plus padding, even for adaptive sizes
        // whose height is WRAP_CONTENT.
        minimumHeight = getMinHeightForSize(size) + paddingTop + paddingBottom

        requestLayout()
    }

    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    private fun createLayoutParams(view: View): LayoutParams {
        // Every branch forces horizontal centering. A zero or negative width or height,
        // MATCH_PARENT included, becomes WRAP_CONTENT.
        return when (val existing = view.layoutParams) {
            is LayoutParams -> existing.apply {
                if (width <= 0) width = LayoutParams.WRAP_CONTENT
                if (height <= 0) height = LayoutParams.WRAP_CONTENT
                // Unset gravity becomes CENTER_HORIZONTAL; gravity that is already set keeps its
                // bits and gains CENTER_HORIZONTAL.
                gravity = if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                    Gravity.CENTER_HORIZONTAL
                } else {
                    gravity or Gravity.CENTER_HORIZONTAL
                }
            }

            null -> LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
            )

            else -> LayoutParams(existing).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                if (width <= 0) width = LayoutParams.WRAP_CONTENT
                if (height <= 0) height = LayoutParams.WRAP_CONTENT
            }
        }
    }

    /**
     * Adaptive sizes let the content decide the height, while the fixed formats use their
     * reference height in pixels.
     */
    private fun getHeightForSize(size: AdSizeBase): Int = when (size) {
        is AdSize.AnchoredAdaptive -> LayoutParams.WRAP_CONTENT
        is AdSize.InlineAdaptive -> LayoutParams.WRAP_CONTENT
        AdSize.Standard -> dpToPx(BANNER_REFERENCE_HEIGHT_DP)
        A11MrecSize -> dpToPx(MREC_REFERENCE_HEIGHT_DP)
    }

    /**
     * Every AdSize shares the banner minimum, so adaptive sizes never shrink below 50 dp.
     */
    private fun getMinHeightForSize(size: AdSizeBase): Int = when (size) {
        is AdSize -> dpToPx(BANNER_REFERENCE_HEIGHT_DP)
        A11MrecSize -> dpToPx(MREC_REFERENCE_HEIGHT_DP)
    }

    private fun applySafeAreaPadding() {
        // While attached without window focus, defer the padding until focus is gained.
        if (isAttachedToWindow) {
            val focusOverride = windowFocusOverride
            val hasFocus = if (focusOverride != null) focusOverride else hasWindowFocus()
            if (!hasFocus) {
                layoutPending = true
                return
            }
        }
        layoutPending = false

        // Only the anchored side keeps its inset: TOP drops the bottom inset, BOTTOM drops the top
        // inset, and NONE uses emptyInsets.
        val newPadding = when (safeAreaAnchor) {
            BannerAnchor.NONE -> emptyInsets
            BannerAnchor.TOP -> safeAreaInsets.run { copy(bottom = 0) }
            BannerAnchor.BOTTOM -> safeAreaInsets.run { copy(top = 0) }
        }
        val left = newPadding.left
        val top = newPadding.top
        val right = newPadding.right
        val bottom = newPadding.bottom
        // When the padding is unchanged, this returns early and skips the resize and relayout.
        if (paddingLeft == left && paddingTop == top &&
            paddingRight == right && paddingBottom == bottom
        ) return
        setPadding(left, top, right, bottom)
        // Re-apply ad size since padding changed the effective available height.
        val currentAdSize = adSize
        if (currentAdSize != null) {
            applyAdSize(currentAdSize)
        } else {
            requestLayout()
        }
    }

    fun setAdSize(adSize: AdSizeBase) {
        if (this.adSize == adSize) return
        this.adSize = adSize
        applyAdSize(adSize)
    }

    fun setSafeAreaInsets(safeAreaInsets: SafeAreaInsets) {
        if (this.safeAreaInsets == safeAreaInsets) return
        this.safeAreaInsets = safeAreaInsets
        applySafeAreaPadding()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus && layoutPending) {
            applySafeAreaPadding()
        }
    }

    fun setRenderedAdView(view: View?) {
        // Any previous ad view is removed first, so the container holds at most one child, and
        // passing null just clears it.
        removeAllViews()
        if (view == null) {
            requestLayout()
            return
        }

        (view.parent as? FrameLayout)?.removeView(view)
        // After the view is detached from any FrameLayout parent, a parent that remains is another
        // kind of ViewGroup. In that case the error is logged and the view is not added, which
        // leaves the container empty.
        val existingParent = view.parent
        if (existingParent != null && existingParent !== this) {
            siriusLogger.error(
                IllegalStateException(
                    "Ad view already has a different parent: ${existingParent::class.java.name}",
                ),
            )
            return
        }
        addView(view, createLayoutParams(view))
        requestLayout()
    }
}
