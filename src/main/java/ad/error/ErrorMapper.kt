/*
 * Translates nullable numeric SDK error codes into load and show error objects. Load codes fall
 * into no-fill, network, internal or other groups, while show errors single out only -24 as not
 * ready. A null code lands in the else branch and also leaves errorCode null.
 */
package ad.error

import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.errors.AdShowErrorReason

object ErrorMapper {

    /**
     * Maps an SDK error code and message to an [AdRequestError].
     */
    fun mapToAdapterResult(sdkErrorCode: Int?, errorMessage: String?): AdRequestError {
        // Example: -1009 gives SDK_NETWORK_ERROR with errorCode "-1009"; 500 or null gives OTHER.
        val loadErrorReason = when (sdkErrorCode) {
            204,
            -5001,
            -5205 -> AdLoadErrorReason.NO_FILL

            -1001,
            -1000,
            -1009 -> AdLoadErrorReason.SDK_NETWORK_ERROR

            -5201,
            -5209 -> AdLoadErrorReason.SDK_INTERNAL_ERROR

            else -> AdLoadErrorReason.OTHER
        }

        // The fourth argument is passed positionally as null after the named ones.
        return AdRequestError(
            adAdapterLoadError = loadErrorReason,
            errorMessage = errorMessage,
            errorCode = sdkErrorCode?.toString(),
            null
        )
    }

    /**
     * Maps an SDK error code and message to an [AdShowError].
     */
    fun mapToLoadResult(sdkErrorCode: Int?, errorMessage: String?): AdShowError {
        // Every code other than -24, including null, maps to OTHER.
        val showErrorReason = when (sdkErrorCode) {
            -24 -> AdShowErrorReason.AD_NOT_READY
            else -> AdShowErrorReason.OTHER
        }

        return AdShowError(
            adAdapterShowErrors = showErrorReason,
            errorMessage = errorMessage
        )
    }
}
