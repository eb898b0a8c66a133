/*
 * Full-screen renderer options, including the close-button delay and orientation; the internal
 * constructor limits construction to this module.
 */
package renderer

import kotlin.time.Duration

data class FullscreenRendererSettings
    internal constructor(
        val format: RendererFormat?,
        val showCloseButtonAfter: Duration,
        val useInlineInstall: Boolean,
        val isSkipDialogEnabled: Boolean,
        val isOmRequired: Boolean,
        val orientation: RendererOrientation?,
    )
