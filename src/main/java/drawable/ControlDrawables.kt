package drawable

import com.elvelin.inventory.renderer.R

/**
 * The drawables of the VAST player controls.
 */
object ControlDrawables {
    val background: Int = R.drawable.control_background
    val iconMuted: Int = R.drawable.ic_muted
    val iconUnmuted: Int = R.drawable.ic_unmuted
}
