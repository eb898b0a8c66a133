package app.renderer

/**
 * Every field has a default, so the no-argument form leaves format null and turns inline install
 * and Open Measurement on.
 */
data class EmbeddedRendererSettings(
    val format: RendererFormat? = null, // Format of ad to be displayed
    val useInlineInstall: Boolean = true, // Flag to signal if inline install mechanism
    val isOmRequired: Boolean = true, // Flag to signal if Open Measurement vendor code has to be used during rendering
)
