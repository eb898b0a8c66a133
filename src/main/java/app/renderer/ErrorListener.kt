/*
 * Single-method listener, so a Kotlin lambda can implement it directly.
 */
package app.renderer

fun interface ErrorListener {
    fun onError(code: Int, message: String, nestedError: String)
}
