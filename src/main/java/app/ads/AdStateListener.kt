package app.ads

import ads.mediation.AdUnit2
import app.errors.SdkError
import com.elvelin.sirius.api.AdInfo

/**
 * Interface for receiving ad state callbacks.
 */
interface AdStateListener {
    /**
     * Called when an ad is shown to the user.
     *
     * @param adInfo holds information about this ad
     * @param params extra parameters related to the callback
     */
    fun onAdShown(
        adInfo: AdInfo,
        params: AdCallbackParams
    )

    /**
     * Called when an ad has expired.
     *
     * @param adInfo holds information about this ad
     */
    fun onAdExpired(
        adInfo: AdInfo
    )

    /**
     * Called when a user has clicked on an ad.
     *
     * @param adInfo holds information about this ad
     * @param params extra parameters related to the callback
     */
    fun onAdClicked(
        adInfo: AdInfo,
        params: AdCallbackParams
    )

    /**
     * Called when an ad is hidden.
     *
     * @param adInfo holds information about this ad
     * @param params extra parameters related to the callback
     */
    fun onAdHidden(
        adInfo: AdInfo,
        params: AdCallbackParams
    )

    /**
     * Called when an ad is destroyed.
     *
     * @param adInfo holds information about this ad
     * @param params extra parameters related to the callback
     */
    fun onAdDestroyed(
        adInfo: AdInfo,
        params: AdCallbackParams
    ) = Unit

    /**
     * Called when an ad unit is initialized.
     *
     * @param adUnit holds information about this ad unit
     */
    fun onInitialized(
        adUnit: AdUnit2
    )

    /**
     * Called when a user is eligible to be rewarded for watching a rewarded video.
     *
     * @param adInfo holds information about the ad
     * @param params extra parameters related to the callback
     */
    fun onAdReward(
        adInfo: AdInfo,
        params: AdCallbackParams
    ) = Unit

    /**
     * Called when an ad is dismissed.
     *
     * @param adInfo holds information about the ad
     * @param params extra parameters related to the callback
     */
    fun onAdDismissed(
        adInfo: AdInfo,
        params: AdCallbackParams
    ) = Unit

    /**
     * Called when an ad load fails.
     *
     * @param adInfo holds information about the ad
     * @param params extra parameters related to the callback
     */
    fun onAdLoadFailed(
        adInfo: AdInfo,
        params: AdCallbackParams
    ) = Unit

    /**
     * Called when an ad loaded successfully, but display failed.
     *
     * @param adInfo holds information about the ad, it could be empty
     * @param error an error to indicate something wrong happened
     * @param params extra parameters related to the callback
     */
    fun onAdShowFailed(
        adInfo: AdInfo?,
        error: SdkError,
        params: AdCallbackParams = AdCallbackParams.empty()
    )
}
