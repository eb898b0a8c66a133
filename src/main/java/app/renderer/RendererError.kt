/*
 * Pairs an error code with an optional message defaulting to null.
 */
package app.renderer

data class RendererError(
    val code: RendererErrorCode,
    val message: String? = null
)
