/*
 * Builds a mute toggle button inside a vertical container in the bottom-start corner, plus a
 * CountdownBadge. attachTo adds both to a given FrameLayout, and getFriendlyObstructions reports
 * them as OMID friendly obstructions. The mute state lives in isMuted: each click flips it, swaps
 * the icon and passes the new value to onMuteButtonClicked. attachTo adds the badge hidden;
 * showCountdown makes it visible, and updateCountdown then changes its number. hide hides the
 * button and the badge but leaves them attached.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose
import compat.DrawableLoader
import drawable.ControlDrawables
import utils.removeFromParent

    class MuteControl(
        context: Context,
        private var isMuted: Boolean,
        private val onMuteButtonClicked: (Boolean) -> Unit
    ) {


        private val badge = CountdownBadge(context)
        private val muteButton: AppCompatImageButton = createMuteButton(context)
        /**
         * The order of these properties matters: muteButton must already exist when
         * createContainer adds it as a child.
         */
        private val container: LinearLayout = createContainer(context)
        private fun createContainer(context: Context): LinearLayout {
            return LinearLayout(context).apply {
                val px = context.dpToPx(10f)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Sits in the bottom-start corner, while the badge uses bottom-end.
                    gravity = Gravity.BOTTOM or Gravity.START
                    leftMargin = px
                    bottomMargin = px
                }
                orientation = LinearLayout.VERTICAL
                addView(muteButton)
            }
        }

        private fun createButton(
            context: Context,
            iconRes: Int,
            onClick: View.OnClickListener
        ): AppCompatImageButton {
            val sizePx = context.dpToPx(35f)
            val paddingPx = context.dpToPx(5f)
            return AppCompatImageButton(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    sizePx,
                    sizePx
                )
                setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                setImageDrawable(ContextCompat.getDrawable(context, iconRes))
                background = DrawableLoader.getDrawable(context, ControlDrawables.background)
                setOnClickListener(onClick)
            }
        }

        private fun createMuteButton(context: Context): AppCompatImageButton {
            return createButton(
                context,
                ControlDrawables.iconMuted.takeIf { isMuted } ?: ControlDrawables.iconUnmuted,
                View.OnClickListener {
                    // muteButton is read only when a click happens, by which point construction
                    // has assigned it.
                    isMuted = !isMuted
                    val iconRes = if (isMuted) {
                        ControlDrawables.iconMuted
                    } else {
                        ControlDrawables.iconUnmuted
                    }
                    muteButton.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
                    // The callback gets the state after the flip, for example true right after the
                    // user mutes.
                    onMuteButtonClicked.invoke(isMuted)
                }
            ).apply {
                id = 998
                visibility = View.VISIBLE
            }
        }


        // Convert dp to px
        private fun Context.dpToPx(dp: Float): Int {
            // Adds 0.5 before truncating, so the result rounds to the nearest pixel. For 35 dp at
            // density 1.5 that gives 52.5 + 0.5 = 53, where CountdownBadge's truncating version
            // gives 52.
            return (dp * resources.displayMetrics.density + 0.5f).toInt()
        }

        // Attach to container
        fun attachTo(layout: FrameLayout) {
            // Remove from current parent if already attached
            this.container.removeFromParent()
            // Both views are detached first because addView rejects a child that already has a
            // parent; this lets attachTo be called again.
            badge.removeFromParent()

            // Add mute button container
            layout.addView(this.container)

            // Add countdown badge (initially hidden)
            badge.visibility = View.GONE
            // Added after the container, so the FrameLayout draws the badge above it.
            layout.addView(badge)
        }


        /**
         * Maps the badge to OTHER and the button container to VIDEO_CONTROLS, so an OMID ad
         * session can register them as friendly obstructions.
         */
        fun getFriendlyObstructions(): Map<View, FriendlyObstructionPurpose> {
            return mapOf(
                badge to FriendlyObstructionPurpose.OTHER,
                container to FriendlyObstructionPurpose.VIDEO_CONTROLS
            )
        }
        /**
         * Completely hides the mute button and countdown
         */
        fun hide() {
            // Only the button is set to GONE; its container stays visible and attached.
            // showCountdown brings back the badge but not the button.
            muteButton.visibility = View.GONE
            badge.visibility = View.GONE
        }

        /**
         * Updates the countdown display
         * @param remaining Remaining count to display
         */
        fun updateCountdown(remaining: Int) {
            badge.setText(remaining)
        }

        /**
         * Shows the countdown timer
         * @param initialTime Initial time to display
         */
        fun showCountdown(initialTime: Int) {
            badge.visibility = View.VISIBLE
            badge.setText(initialTime)
            // Reapplies the badge's own params, restoring its size, bottom-end gravity and
            // margins.
            badge.applyLayoutParams()
        }

        companion object
    }
