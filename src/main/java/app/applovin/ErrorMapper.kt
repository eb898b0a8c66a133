/*
 * Translates an AppLovin numeric error code, passed as a string, into an AdRequestError carrying
 * an AdLoadErrorReason and the given message.
 */
package app.applovin

import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError

class ErrorMapper {
    fun mapError(sdkErrorCode: String?, errorMessage: String?): AdRequestError {
        // A null code yields OTHER without any parsing.
        if (sdkErrorCode == null) {
            return AdRequestError(AdLoadErrorReason.OTHER, errorMessage)
        }
        // A non-numeric string makes Integer.parseInt throw NumberFormatException; for example,
        // "204" gives NO_FILL and "-8" gives SDK_INVALID_REQUEST.
        val reason = when (Integer.parseInt(sdkErrorCode)) {
            204 -> AdLoadErrorReason.NO_FILL
            -7, -8 -> AdLoadErrorReason.SDK_INVALID_REQUEST
            -22 -> AdLoadErrorReason.SDK_NOT_INITIALIZED
            -300, -400, -500 -> AdLoadErrorReason.SDK_INTERNAL_ERROR
            -800, -900 -> AdLoadErrorReason.SDK_INVALID_REQUEST
            -1001 -> AdLoadErrorReason.SDK_TIMEOUT
            -1009 -> AdLoadErrorReason.SDK_NETWORK_ERROR
            else -> AdLoadErrorReason.OTHER
        }
        return AdRequestError(reason, errorMessage)
    }
}
