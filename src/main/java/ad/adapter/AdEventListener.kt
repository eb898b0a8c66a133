/*
 * Callback contract for ad lifecycle events, each naming the adapter concerned; show failures
 * accept a null adapter, and revenue reports carry optional AdInfo plus an ad-choice flag
 * defaulting to false.
 */
package ad.adapter

import app.errors.SdkError
import com.elvelin.sirius.api.AdInfo

interface AdEventListener {
    fun onAdImpression(adAdapter: AdAdapter)

    fun onAdClicked(adAdapter: AdAdapter)

    fun onAdShown(adAdapter: AdAdapter)

    fun onAdDismissed(adAdapter: AdAdapter)

    fun onAdLoaded(adAdapter: AdAdapter)

    fun onAdShowFailed(
        adAdapter: AdAdapter?,
        sdkError: SdkError,
    )

    fun onRevenue(
        adAdapter: AdAdapter,
        adInfo: AdInfo?,
        adChoiceClicked: Boolean = false,
    )

    fun onAdExpired(adAdapter: AdAdapter)
}
