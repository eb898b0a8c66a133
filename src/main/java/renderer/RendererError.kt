/*
 * Pairs a renderer error code with an optional message, null by default.
 */
package renderer

data class RendererError(
    val code: RendererErrorCode,
    val message: String? = null,
)
