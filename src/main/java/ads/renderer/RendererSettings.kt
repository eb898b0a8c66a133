/*
 * Holds renderer configuration as an immutable data class; every field has a default, so
 * RendererSettings() is valid and callers set only what differs.
 */
package ads.renderer

import app.cylalix.OmSettings
import renderer.RendererOrientation
import kotlin.time.Duration

data class RendererSettings(
    val enableClickAfter: Duration? = null,
    val showCloseButtonAfter: Duration? = null,
    val useInlineInstall: Boolean = true,
    val isSkipDialogEnabled: Boolean = true,
    val isIgnoreSafeArea: Boolean? = false,
    val preloadInBackground: Boolean = false,
    val userAgent: String = "",
    val isFullscreen: Boolean = false,
    val omSettings: OmSettings = OmSettings(),
    val backPressEnabled: Boolean = true,
    val orientation: RendererOrientation? = null,
)
