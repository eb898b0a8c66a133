/*
 * Reasons a renderer can fail to load or show, carried in RendererError.
 */
package renderer

enum class RendererErrorCode {
    NOT_LOADED,
    LOAD_FAILED,
    ALREADY_LOADING,
    ALREADY_LOADED,
    HOST_ACTIVITY_DESTROYED,
    SHOW_FAILED,
    ALREADY_SHOWN;
}
