/*
 * Reasons a load can fail, passed to the load-failed callbacks, ranging from key and configuration
 * problems to network, timeout and no-fill.
 */
package com.elvelin.sirius.api

enum class LoadError {
    WRONG_APP_KEY,
    MISSING_CONFIG,
    MISSING_SELECTORS,
    MISSING_ADAPTERS,
    INVALID_AD_UNIT,
    NO_NETWORK,
    NETWORK,
    TIMEOUT,
    INTERRUPTED,
    NO_FILL,
    CONFIG_PARSE_FAILED,
    INVALID_CONFIG,
    OTHER,
    INVALID_HOST_URL
}
