/*
 * Turns an SDK error into the forms callers report: a reason key string, a public ShowError or
 * LoadError value, or a load or show reason string. Reason keys go through normalizeReason, which
 * checks KNOWN_ERRORS first and then translates dotted internal ids via ERROR_REASONS. The other
 * mappers switch directly on the error's code. None of the functions keep state, so they can be
 * called in any order.
 */
package ads.util

import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.ShowError
import app.errors.ConfigError
import app.errors.NetworkError
import app.errors.SelectionError
import app.errors.SdkError
import app.errors.ShowError2

/**
 * The set of reason keys normalizeReason may return; every value in ERROR_REASONS is also in this
 * set, so every result of normalizeReason is a member.
 */
private val KNOWN_ERRORS: Set<String> = setOf(
    "wrong-app-key",
    "no-configuration",
    "invalid-ad-unit",
    "timeout",
    "other",
    "no-selectors",
    "no-adapters",
    "no-network",
    "network-error"
)

/**
 * Several ids share a key; for example config.fetch.http_error, config.fetch.io and
 * config.invalid_host_url all become network-error.
 */
private val ERROR_REASONS = mapOf(
    // Config errors
    "config.app_key_mismatch" to "wrong-app-key",
    "config.fetch.timeout"    to "timeout",
    "config.fetch.no_network"       to "no-network",

    "config.fetch.http_error" to "network-error",
    "config.fetch.io" to "network-error",
    "config.invalid_host_url"  to "network-error",

    "config.fetch.unknown"  to "no-configuration",
    "config.parse.failed"   to "no-configuration",
    "selection.invalid_config"    to "no-configuration",

    // Selection errors
    "selection.timeout" to "timeout",
    "selection.no_fill" to "other",
    "selection.missing_selectors" to "no-selectors",
    "selection.missing_adapters" to "no-adapters",
    "selection.missing_ad_unit" to "invalid-ad-unit",
)

fun SdkError.toReasonKey(): String {
    // The code's id is normalized, so an id found in neither table yields other.
    return this.code.id.normalizeReason()
}

/**
 * A string already in KNOWN_ERRORS is returned unchanged, otherwise it is looked up in
 * ERROR_REASONS, and a miss gives other. For example, timeout stays timeout, config.fetch.io
 * becomes network-error, and an unlisted string becomes other.
 */
fun String.normalizeReason(): String {

    var result = this

    if (!KNOWN_ERRORS.contains(result)) {
        result = ERROR_REASONS[result] ?: "other"
    }

    return result
}

fun SdkError.toShowError(): ShowError {
    // With no else branch this when must cover every code type; only AD_NOT_READY and AD_EXPIRED
    // keep a specific value, and all config, selection, no-network and remaining show codes give
    // OTHER.
    return when (code) {
        is ConfigError -> ShowError.OTHER
        NetworkError.NO_NETWORK -> ShowError.OTHER
        is SelectionError -> ShowError.OTHER

        ShowError2.MISSING_VIEW_CONTAINER -> ShowError.OTHER
        ShowError2.NO_NATIVE_VIEWS_GIVEN -> ShowError.OTHER
        ShowError2.AD_NOT_READY -> ShowError.AD_NOT_READY
        ShowError2.AD_EXPIRED -> ShowError.AD_EXPIRED
        ShowError2.AD_INCOMPLETE -> ShowError.OTHER
        ShowError2.UNKNOWN -> ShowError.OTHER
    }
}

fun SdkError.toLoadReason(): String {
    // Returns reason strings straight from the code without normalizeReason; unlisted codes such
    // as SelectionError.INTERRUPTED or any ShowError2 give other.
    return when (this.code) {
        // Config
        ConfigError.APP_KEY_MISMATCH ->
            "wrong-app-key"
        ConfigError.FETCH_TIMEOUT,
        SelectionError.TIMEOUT ->
            "timeout"
        ConfigError.NO_NETWORK,
        NetworkError.NO_NETWORK ->
            "no-network"
        ConfigError.FETCH_HTTP_ERROR,
        ConfigError.FETCH_FAILED_IO,
        ConfigError.INVALID_HOST_URL ->
            "network-error"
        ConfigError.FETCH_FAILED_UNKNOWN,
        ConfigError.PARSE_FAILED,
        SelectionError.INVALID_CONFIG ->
            "no-configuration"

        // Selection
        SelectionError.NO_FILL ->
            "no-fill"
        SelectionError.MISSING_SELECTORS ->
            "no-selectors"
        SelectionError.MISSING_ADAPTERS ->
            "no-adapters"
        SelectionError.MISSING_AD_UNIT ->
            "invalid-ad-unit"

        else ->
            "other"
    }
}

fun SdkError.toShowReason(): String {
    // Only three show codes get their own string; every other code gives other.
    return when (this.code) {
        ShowError2.AD_NOT_READY ->
            "ad-not-ready"

        ShowError2.AD_EXPIRED ->
            "ad-expired"

        ShowError2.AD_INCOMPLETE ->
            "ad-incomplete"

        else ->
            "other"
    }
}

fun SdkError.toLoadError(): LoadError {
    // Exhaustive without else, so a new code type needs a branch here to compile; both NO_NETWORK
    // codes give NO_NETWORK, and HTTP and IO fetch failures share NETWORK.
    return when (this.code) {
        // Config
        ConfigError.APP_KEY_MISMATCH ->
            LoadError.WRONG_APP_KEY
        ConfigError.FETCH_TIMEOUT ->
            LoadError.TIMEOUT
        ConfigError.NO_NETWORK ->
            LoadError.NO_NETWORK
        ConfigError.FETCH_HTTP_ERROR ->
            LoadError.NETWORK
        ConfigError.FETCH_FAILED_UNKNOWN ->
            LoadError.MISSING_CONFIG
        ConfigError.FETCH_FAILED_IO ->
            LoadError.NETWORK
        ConfigError.PARSE_FAILED ->
            LoadError.CONFIG_PARSE_FAILED
        ConfigError.INVALID_HOST_URL ->
            LoadError.INVALID_HOST_URL

        // Network
        NetworkError.NO_NETWORK ->
            LoadError.NO_NETWORK

        // Selection
        SelectionError.TIMEOUT ->
            LoadError.TIMEOUT
        SelectionError.NO_FILL ->
            LoadError.NO_FILL
        SelectionError.INTERRUPTED ->
            LoadError.INTERRUPTED
        SelectionError.MISSING_SELECTORS ->
            LoadError.MISSING_SELECTORS
        SelectionError.MISSING_ADAPTERS ->
            LoadError.MISSING_ADAPTERS
        SelectionError.MISSING_AD_UNIT ->
            LoadError.INVALID_AD_UNIT
        SelectionError.INVALID_CONFIG ->
            LoadError.INVALID_CONFIG
        SelectionError.UNKNOWN ->
            LoadError.OTHER
        SelectionError.RTB_UNKNOWN ->
            LoadError.OTHER

        // Show
        is ShowError2 ->
            LoadError.OTHER
    }
}
