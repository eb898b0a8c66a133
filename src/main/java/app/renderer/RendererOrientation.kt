package app.renderer

/**
 * Renderer orientation options
 */
enum class RendererOrientation {
    /**
     * Settings hold this type as nullable, so no orientation may be given.
     */
    PORTRAIT,
    LANDSCAPE
}
