/*
 * Turns an AppLovin integer error code, given as text, into the adapter's load error category
 * while keeping the message unchanged.
 */
package applovin.adapter

import ads.error.AdAdapterLoadError
import ads.error.AdRequestError

class SdkErrorMapper {

  fun toAdapterError(sdkErrorCode: String?, errorMessage: String?): AdRequestError {
    if (sdkErrorCode == null) {
      return AdRequestError(AdAdapterLoadError.OTHER, errorMessage)
    }

    // Unlisted codes fall to OTHER, so -1 gives OTHER; a non-numeric string makes toInt throw
    // NumberFormatException.
    val adLoadError = when (sdkErrorCode.toInt()) {
      204 -> AdAdapterLoadError.NO_FILL
      -7 -> AdAdapterLoadError.SDK_INVALID_REQUEST
      -8 -> AdAdapterLoadError.SDK_INVALID_REQUEST
      -22 -> AdAdapterLoadError.SDK_NOT_INITIALIZED
      -300 -> AdAdapterLoadError.SDK_INTERNAL_ERROR
      -400 -> AdAdapterLoadError.SDK_INTERNAL_ERROR
      -500 -> AdAdapterLoadError.SDK_INTERNAL_ERROR
      -800 -> AdAdapterLoadError.SDK_INVALID_REQUEST
      -900 -> AdAdapterLoadError.SDK_INVALID_REQUEST
      -1001 -> AdAdapterLoadError.SDK_TIMEOUT
      -1009 -> AdAdapterLoadError.SDK_NETWORK_ERROR
      else -> AdAdapterLoadError.OTHER
    }

    return AdRequestError(adLoadError, errorMessage)
  }

}
