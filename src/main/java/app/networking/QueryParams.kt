/*
 * Holds extra query parameters, exposed read-only, merged into the common parameters.
 */
package app.networking

object QueryParams {
    private val params = mutableMapOf<String, String>()
    internal fun getParams(): Map<String, String> = params
}
