/*
 * Single-method callback receiving an integer error code, a message and a stack trace string.
 */
package renderer

fun interface RendererErrorCallback {

    fun onError(
        code: Int,
        message: String,
        stackTrace: String
    );
}
