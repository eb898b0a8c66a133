/*
 * Error codes for fetching and parsing configuration, each with a dotted string id. Fetch failures
 * share the config.fetch prefix.
 */
package app.errors

enum class ConfigError(
    override val id: String,
) : ErrorCode {
    APP_KEY_MISMATCH("config.app_key_mismatch"),
    FETCH_TIMEOUT("config.fetch.timeout"),
    NO_NETWORK("config.fetch.no_network"),
    FETCH_HTTP_ERROR("config.fetch.http_error"),
    FETCH_FAILED_UNKNOWN("config.fetch.unknown"),
    FETCH_FAILED_IO("config.fetch.io"),
    PARSE_FAILED("config.parse.failed"),
    INVALID_HOST_URL("config.invalid_host_url"),
}
