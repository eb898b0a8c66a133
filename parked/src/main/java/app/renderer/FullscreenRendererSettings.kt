/*
 * Options passed to fullscreen load; format and orientation are nullable, the rest required.
 */
package app.renderer

import mb.b_2

data class FullscreenRendererSettings(
    val format: RendererFormat?,
    val showCloseButtonAfter: b_2,
    val useInlineInstall: Boolean,
    val isSkipDialogEnabled: Boolean,
    val isOmRequired: Boolean,
    val orientation: RendererOrientation?
)
