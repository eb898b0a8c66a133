package com.elvelin.sirius.api

/**
 * Listener interface for RewardedAd-related events.
 */
interface RewardedAdListener {

    /**
     * Called when a new ad is loaded. This offers a chance to hide spinners, show the view, etc.
     */
    fun onRewardedAdLoaded(adInfo: AdInfo) {}

    /**
     * Called when Sirius failed to load an ad for this placement from any provider.
     */
    fun onRewardedAdLoadFailed(error: LoadError) {}

    /**
     * Called when revenue for the ad is reported.
     */
    fun onRewardedAdRevenue(adInfo: AdInfo) {}

    /**
     * Called when the rewarded ad is shown to the user.
     */
    fun onRewardedAdShown(adInfo: AdInfo) {}

    /**
     * Called right after an ad click is notified by the third party implementation.
     */
    fun onRewardedAdClicked(adInfo: AdInfo) {}

    /**
     * Called when the rewarded ad comes to an end.
     */
    fun onRewardedAdClosed(adInfo: AdInfo) {}

    /**
     * Called when an ad for this placement finished with a valid reward, like a video viewed
     * completely.
     */
    fun onRewardedAdRewardEarned(adInfo: AdInfo) {}

    /**
     * Called when Sirius failed to show an ad for this placement.
     */
    fun onRewardedAdShowFailed(info: AdInfo?, error: ShowError) {}

}
