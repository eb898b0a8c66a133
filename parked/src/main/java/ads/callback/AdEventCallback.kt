/*
 * Declares the ad lifecycle events that listeners receive on the UI thread, most of them carrying
 * the ad's info and its callback identifiers.
 */
package ads.callback

import androidx.annotation.RestrictTo
import androidx.annotation.UiThread

import com.elvelin.sirius.api.AdInfo

import ads.unit.AdUnit2

import app.errors.SdkError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdEventCallback {
    @UiThread
    fun onAdImpression(adInfo: AdInfo, params: AdCallbackParams)

    @UiThread
    fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams)

    /**
     * Shown, started and rewarded have empty default bodies, so implementers override them only
     * when they need those events.
     */
    @UiThread
    fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {}

    @UiThread
    fun onAdStarted(adInfo: AdInfo, params: AdCallbackParams) {}

    @UiThread
    fun onAdRewarded(adInfo: AdInfo, params: AdCallbackParams) {}

    @UiThread
    fun onAdLoadFailed(adUnit: AdUnit2)

    @UiThread
    fun onAdExpired(adInfo: AdInfo, params: AdCallbackParams)

    @UiThread
    fun onAdClosed(adInfo: AdInfo)

    @UiThread
    fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams)

    /**
     * Callers without identifiers can omit params and get Empty, and adInfo may be null for this
     * event.
     */
    @UiThread
    fun onAdShowFailed(adInfo: AdInfo?, error: SdkError, params: AdCallbackParams = AdCallbackParams.Empty)
}
