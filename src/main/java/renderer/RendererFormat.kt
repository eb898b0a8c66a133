/*
 * Markup formats that renderer settings can name: VAST or MRAID.
 */
package renderer

enum class RendererFormat {
    VAST,
    MRAID;
}
