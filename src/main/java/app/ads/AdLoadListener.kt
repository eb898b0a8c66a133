package app.ads

import app.errors.SdkError
import com.elvelin.sirius.api.AdInfo

/**
 * Simplified interface for receiving ad load callbacks: the ad is ready
 * to be shown, or an error has occurred.
 */
interface AdLoadListener {
    /**
     * Called when an ad is successfully loaded.
     *
     * @param adInfo holds information about the ad
     * @param params extra parameters related to the callback
     */
    fun onAdLoaded(
        adInfo: AdInfo,
        params: AdCallbackParams
    )

    /**
     * Called when an error occurs while loading an ad.
     *
     * @param error an [SdkError] describing the error
     */
    fun onError(error: SdkError)
}
