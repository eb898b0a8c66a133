package app.renderer

/**
 * Video ad format options
 */
enum class RendererFormat {
    /**
     * Settings hold this type as nullable, so neither value may be chosen.
     */
    VAST, // creative has VAST markup
    MRAID  // creative has MRAID markup
}
