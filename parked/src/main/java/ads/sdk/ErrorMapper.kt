/*
 * Converts AppLovin integer error codes into the framework's load and show error types by grouping
 * known codes into categories. Any code not listed, including null, falls to OTHER. The message
 * and, for load errors, the code as a string travel along unchanged.
 */
package ads.sdk

import ads.error.AdAdapterLoadError
import ads.error.AdAdapterShowError
import ads.error.AdRequestError
import ads.error.AdShowError

object ErrorMapper {

    fun toLoadError(sdkErrorCode: Int?, errorMessage: String?): AdRequestError {
        return AdRequestError(
            errorType = when (sdkErrorCode) {
                // A null code matches no branch, so it yields OTHER with a null errorCode.
                204,
                -5001,
                -5205 ->

                    AdAdapterLoadError.NO_FILL

                -1000,
                -1001,
                -1009 ->

                    AdAdapterLoadError.SDK_NETWORK_ERROR

                -5201,
                -5209 ->

                    AdAdapterLoadError.SDK_INTERNAL_ERROR

                else ->
                    AdAdapterLoadError.OTHER
            },
            errorMessage = errorMessage,
            errorCode = sdkErrorCode?.toString(),
            null,
        )
    }

    /**
     * Only code -24 is distinguished; every other value reports OTHER.
     */
    fun toShowError(sdkErrorCode: Int?, errorMessage: String?): AdShowError {
        return AdShowError(
            showError = when (sdkErrorCode) {

                -24 ->
                    AdAdapterShowError.AD_NOT_READY

                else ->
                    AdAdapterShowError.OTHER
            },
            errorMessage = errorMessage
        )
    }
}
