/*
 * Enumerates configuration failures; each constant holds a fixed dot-separated string returned as
 * its ErrorCode id, and fetch failures share the config.fetch prefix.
 */
package app.errors

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class ConfigErrorCode(private val errorId: String) : ErrorCode {
    APP_KEY_MISMATCH("config.app_key_mismatch"),
    FETCH_TIMEOUT("config.fetch.timeout"),
    NO_NETWORK("config.fetch.no_network"),
    FETCH_HTTP_ERROR("config.fetch.http_error"),
    FETCH_FAILED_UNKNOWN("config.fetch.unknown"),
    FETCH_FAILED_IO("config.fetch.io"),
    PARSE_FAILED("config.parse.failed"),
    INVALID_HOST_URL("config.invalid_host_url");

    /**
     * Returns the constructor string unchanged, so each constant's id never varies.
     */
    override val id: String
        get() = errorId
}
