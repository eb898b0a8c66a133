/*
 * Network error codes; its single constant follows the same dotted id scheme.
 */
package app.errors

enum class NetworkError(
    override val id: String,
) : ErrorCode {
    NO_NETWORK("network.no_network"),
}
