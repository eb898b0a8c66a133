package app.renderer

/**
 * Renderer error codes
 */
enum class RendererErrorCode {

    // Error related to ad not loaded
    NOT_LOADED,

    // Error related to ad load failed
    LOAD_FAILED,

    // Error related to ad is currently loading
    ALREADY_LOADING,

    // Error related to ad load already done
    ALREADY_LOADED,

    // Error related to host activity is destroyed
    HOST_ACTIVITY_DESTROYED,

    // Error related to ad show failed
    SHOW_FAILED,

    // Error related to ad show already done
    ALREADY_SHOWN
}
