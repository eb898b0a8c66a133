/*
 * Builds a mute toggle button inside a bottom-start vertical container, plus a count badge, and
 * places both in a caller-supplied FrameLayout. A click flips the held mute state, swaps the icon
 * and reports the new state through onMuteButtonClicked. The badge starts hidden on attach and is
 * shown and updated through showBadge and setBadgeText. getObstructions exposes both views with
 * their obstruction purposes.
 */
package app.mute

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import app.view.removeFromParent
import com.elvelin.inventory.renderer.R
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose

internal class MuteButtonController(
    context: Context,
    isMuted: Boolean,
    private val onMuteButtonClicked: (isMuted: Boolean) -> Unit
) {
    private var isMuted = isMuted
    private val badge = CountBadgeView(context)

    /**
     * Order matters here: createMuteButton reads isMuted for the first icon, and createContainer
     * adds muteButton, so both must be initialized before container.
     */
    private val muteButton = createMuteButton(context)
    private val container = createContainer(context)

    private fun createContainer(context: Context) = LinearLayout(context).apply {
        layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                leftMargin = dpToPx(10f, context)
                bottomMargin = dpToPx(10f, context)
            }

        orientation = LinearLayout.VERTICAL
        addView(muteButton)
    }

    private fun createMuteButton(context: Context) =
        createButton(
            context = context,
            iconRes = if (isMuted) R.drawable.ic_muted else R.drawable.ic_unmuted,
            onClick = { handleClick(context) }
        ).apply {
            id = MUTE_BUTTON_ID
            visibility = View.VISIBLE
        }

    private fun createButton(
        context: Context,
        iconRes: Int,
        onClick: () -> Unit
    ) = AppCompatImageButton(context).apply {
        val size = dpToPx(35f, context)
        val padding = dpToPx(5f, context)

        layoutParams = FrameLayout.LayoutParams(size, size)
        setPadding(padding, padding, padding, padding)
        setImageDrawable(ContextCompat.getDrawable(context, iconRes))
        background = AppCompatResources.getDrawable(context, R.drawable.control_background)
        setOnClickListener { onClick() }
    }

    /**
     * The state flips before the icon and the callback, so the callback receives the new value:
     * starting muted, one click passes false.
     */
    private fun handleClick(context: Context) {
        isMuted = !isMuted
        val iconRes = if (isMuted) R.drawable.ic_muted else R.drawable.ic_unmuted
        muteButton.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
        onMuteButtonClicked(isMuted)
    }

    /**
     * Adds 0.5 to round to the nearest pixel: 35dp at density 2.625 is 91.875, which gives 92
     * pixels.
     */
    private fun dpToPx(dp: Float, context: Context): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The container and badge go through removeFromParent before being added, and the badge is
     * added after the container with visibility GONE.
     */
    fun attachTo(layout: FrameLayout) {
        addViewToParent(layout)
        badge.visibility = View.GONE
        layout.addView(badge)
    }

    private fun addViewToParent(layout: FrameLayout) {
        this.container.removeFromParent()
        this.badge.removeFromParent()
        layout.addView(this.container)
    }

    fun getObstructions(): Map<View, FriendlyObstructionPurpose> =
        mapOf(
            badge to FriendlyObstructionPurpose.OTHER,
            container to FriendlyObstructionPurpose.VIDEO_CONTROLS
        )

    /**
     * Only the button and badge are hidden; the container keeps its own visibility.
     */
    fun hide() {
        muteButton.visibility = View.GONE
        badge.visibility = View.GONE
    }

    fun showBadge(count: Int) {
        badge.visibility = View.VISIBLE
        badge.setText(count)
        // Reapplies the badge's default bottom-end layout params each time it is shown.
        badge.resetLayout()
    }

    fun setBadgeText(count: Int) {
        badge.setText(count)
    }

    private companion object {
        const val MUTE_BUTTON_ID = 998
    }
}
