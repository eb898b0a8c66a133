/*
 * Enumerates the causes of a failed ad adapter load, each paired with a short string reason.
 */
package ads.error

import androidx.annotation.RestrictTo

@RestrictTo(
    RestrictTo.Scope.LIBRARY_GROUP
)
 /**
  * Each reason is the constant name lowercased and hyphenated, so NO_FILL gives "no-fill".
  */
 enum class AdAdapterLoadError(val reason: String) {
     SDK_NOT_INITIALIZED("sdk-not-initialized"),
     SDK_INTERNAL_ERROR("sdk-internal-error"),
     SDK_INVALID_REQUEST("sdk-invalid-request"),
     SDK_NETWORK_ERROR("sdk-network-error"),
     SDK_TIMEOUT("sdk-timeout"),
     TIMEOUT("timeout"),
     NO_FILL("no-fill"),
     FILTERED("filtered"),
     OTHER("other");
}
