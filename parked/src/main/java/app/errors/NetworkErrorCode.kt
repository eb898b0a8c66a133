/*
 * Holds one network failure code, whose id differs from ConfigErrorCode.NO_NETWORK's id.
 */
package app.errors

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class NetworkErrorCode(private val errorId: String) : ErrorCode {
    NO_NETWORK("network.no_network");

    override val id: String get() = errorId
}
