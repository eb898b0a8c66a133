/*
 * Translates SdkError values into the mediation layer's LoadError and ShowError enums and into its
 * hyphenated string error codes. The enum mappings are whens over the code's type with no else
 * branch, while the string mappings fall back to "other" through else. There are two string paths.
 * toErrorCode matches enum values directly. toNormalizedErrorCode goes through the code's string
 * id: known mediation codes pass through and SDK ids are translated with sdkErrorCodeMap.
 */
package mediation.errors

import androidx.annotation.RestrictTo
import app.errors.ConfigErrorCode
import app.errors.NetworkErrorCode
import app.errors.SdkError
import app.errors.SelectionErrorCode
import app.errors.ShowErrorCode
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.ShowError

// Mediation error codes that normalizeErrorCode passes through unchanged.
private val knownErrorCodes: Set<String> = setOf(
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

// -- SdkError -> LoadError contract --
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun SdkError.toLoadError(): LoadError = when (val errorCode = code) {
    is ConfigErrorCode -> when (errorCode) {
        ConfigErrorCode.APP_KEY_MISMATCH -> LoadError.WRONG_APP_KEY
        ConfigErrorCode.FETCH_TIMEOUT -> LoadError.TIMEOUT
        ConfigErrorCode.NO_NETWORK -> LoadError.NO_NETWORK
        // HTTP-status and I/O fetch failures both become NETWORK, so the LoadError alone cannot
        // tell them apart.
        ConfigErrorCode.FETCH_HTTP_ERROR -> LoadError.NETWORK
        ConfigErrorCode.FETCH_FAILED_IO -> LoadError.NETWORK
        ConfigErrorCode.INVALID_HOST_URL -> LoadError.INVALID_HOST_URL
        // A fetch failure of unknown cause is reported as missing configuration, not as a network
        // fault.
        ConfigErrorCode.FETCH_FAILED_UNKNOWN -> LoadError.MISSING_CONFIG
        ConfigErrorCode.PARSE_FAILED -> LoadError.CONFIG_PARSE_FAILED
    }
    // NetworkErrorCode is matched by its NO_NETWORK value rather than by type; because there is no
    // else, a new NetworkErrorCode value or a new code type stops this when, and the one in
    // toShowError, from compiling until it is mapped.
    NetworkErrorCode.NO_NETWORK -> LoadError.NO_NETWORK
    is SelectionErrorCode -> when (errorCode) {
        SelectionErrorCode.TIMEOUT -> LoadError.TIMEOUT
        SelectionErrorCode.NO_FILL -> LoadError.NO_FILL
        SelectionErrorCode.INTERRUPTED -> LoadError.INTERRUPTED
        SelectionErrorCode.MISSING_SELECTORS -> LoadError.MISSING_SELECTORS
        SelectionErrorCode.MISSING_ADAPTERS -> LoadError.MISSING_ADAPTERS
        SelectionErrorCode.MISSING_AD_UNIT -> LoadError.INVALID_AD_UNIT
        SelectionErrorCode.INVALID_CONFIG -> LoadError.INVALID_CONFIG
        SelectionErrorCode.UNKNOWN -> LoadError.OTHER
        SelectionErrorCode.RTB_UNKNOWN -> LoadError.OTHER
    }
    is ShowErrorCode -> LoadError.OTHER
}

// -- Error code id -> mediation error code contract --
// Known codes pass through; other ids are translated, falling back to "other".
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun normalizeErrorCode(errorCode: String): String =
    if (errorCode in knownErrorCodes) errorCode else sdkErrorCodeMap[errorCode] ?: "other"

// -- SdkError -> ShowError contract --
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun SdkError.toShowError(): ShowError = when (val errorCode = code) {
    is ConfigErrorCode -> ShowError.OTHER
    NetworkErrorCode.NO_NETWORK -> ShowError.OTHER
    is SelectionErrorCode -> ShowError.OTHER
    is ShowErrorCode -> when (errorCode) {
        // Only AD_NOT_READY and AD_EXPIRED keep a specific ShowError; every other code,
        // show-related or not, becomes OTHER.
        ShowErrorCode.MISSING_VIEW_CONTAINER -> ShowError.OTHER
        ShowErrorCode.NO_NATIVE_VIEWS_GIVEN -> ShowError.OTHER
        ShowErrorCode.AD_NOT_READY -> ShowError.AD_NOT_READY
        ShowErrorCode.AD_EXPIRED -> ShowError.AD_EXPIRED
        ShowErrorCode.AD_INCOMPLETE -> ShowError.OTHER
        ShowErrorCode.UNKNOWN -> ShowError.OTHER
    }
}

// -- SdkError -> mediation ad error code contract --
fun SdkError.toAdErrorCode(): String = when (code) {
    // Only these three show codes get their own string; every config, selection and network code
    // becomes "other". Unlike the other mappers here, this one carries no RestrictTo annotation.
    ShowErrorCode.AD_NOT_READY -> "ad-not-ready"
    ShowErrorCode.AD_EXPIRED -> "ad-expired"
    ShowErrorCode.AD_INCOMPLETE -> "ad-incomplete"
    else -> "other"
}

/**
 * Works from code.id, so the result depends on that id being a key of sdkErrorCodeMap or a member
 * of knownErrorCodes; an id of "config.fetch.io" yields "network-error", and an id in neither
 * yields "other".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun SdkError.toNormalizedErrorCode(): String = normalizeErrorCode(code.id)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun SdkError.toErrorCode(): String = when (code) {
    ConfigErrorCode.APP_KEY_MISMATCH -> "wrong-app-key"
    ConfigErrorCode.FETCH_TIMEOUT,
    SelectionErrorCode.TIMEOUT -> "timeout"
    ConfigErrorCode.NO_NETWORK,
    NetworkErrorCode.NO_NETWORK -> "no-network"
    // INVALID_HOST_URL counts as a network error here, although toLoadError gives it its own
    // INVALID_HOST_URL value.
    ConfigErrorCode.FETCH_HTTP_ERROR,
    ConfigErrorCode.FETCH_FAILED_IO,
    ConfigErrorCode.INVALID_HOST_URL -> "network-error"

    ConfigErrorCode.FETCH_FAILED_UNKNOWN,
    ConfigErrorCode.PARSE_FAILED,
    SelectionErrorCode.INVALID_CONFIG -> "no-configuration"
    // "no-fill" is not in knownErrorCodes, and the id-based map sends "selection.no_fill" to
    // "other", so the two string paths give different results for a no-fill error.
    SelectionErrorCode.NO_FILL -> "no-fill"
    SelectionErrorCode.MISSING_SELECTORS -> "no-selectors"
    SelectionErrorCode.MISSING_ADAPTERS -> "no-adapters"
    SelectionErrorCode.MISSING_AD_UNIT -> "invalid-ad-unit"
    else -> "other"
}

/**
 * Keys are SdkError code ids; normalizeErrorCode consults this map only for ids that are not
 * already mediation codes.
 */
private val sdkErrorCodeMap = mapOf(
    "config.app_key_mismatch" to "wrong-app-key",
    "config.fetch.timeout" to "timeout",
    "config.fetch.no_network" to "no-network",
    "config.fetch.http_error" to "network-error",
    "config.fetch.io" to "network-error",
    "config.invalid_host_url" to "network-error",
    "config.fetch.unknown" to "no-configuration",
    "config.parse.failed" to "no-configuration",
    "selection.invalid_config" to "no-configuration",
    "selection.timeout" to "timeout",
    "selection.no_fill" to "other",
    "selection.missing_selectors" to "no-selectors",
    "selection.missing_adapters" to "no-adapters",
    "selection.missing_ad_unit" to "invalid-ad-unit"
)
