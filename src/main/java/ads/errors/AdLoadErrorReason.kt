package ads.errors

/**
 * Each entry carries a separate string, so constant names can change without changing the reason
 * text. SDK_TIMEOUT and TIMEOUT are distinct entries with distinct strings.
 */
enum class AdLoadErrorReason(val reason: String) {
    /**
     * Ad load failed because the SDK is not initialized.
     */
    SDK_NOT_INITIALIZED("sdk-not-initialized"),
    /**
     * Ad load failed due to an internal error in the SDK.
     */
    SDK_INTERNAL_ERROR("sdk-internal-error"),
    /**
     * Ad load failed due to an invalid ad request.
     */
    SDK_INVALID_REQUEST("sdk-invalid-request"),
    /**
     * Ad load failed due to a network error.
     */
    SDK_NETWORK_ERROR("sdk-network-error"),
    /**
     * Ad load timed out inside the SDK.
     */
    SDK_TIMEOUT("sdk-timeout"),
    /**
     * Ad load timed out.
     */
    TIMEOUT("timeout"),
    /**
     * Ad load failed because no ad was found for this request.
     */
    NO_FILL("no-fill"),
    /**
     * Filter applied to ad request
     */
    FILTERED("filtered"),
    /**
     * Ad load failed for another reason.
     */
    OTHER("other");
}
