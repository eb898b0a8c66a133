/*
 * Embedded renderer options; format defaults to null and both flags to true.
 */
package renderer

data class EmbeddedRendererSettings
    constructor(
        val format: RendererFormat? = null,
        val useInlineInstall: Boolean = true,
        val isOmRequired: Boolean = true,
    )
