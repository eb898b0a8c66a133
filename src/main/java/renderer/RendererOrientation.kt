/*
 * Screen orientations that full-screen renderer settings can request.
 */
package renderer

enum class RendererOrientation {
    PORTRAIT,
    LANDSCAPE;
}
