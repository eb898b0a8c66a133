package com.elvelin.sirius.api

/**
 * Listener interface for MrecAd-related events.
 */
interface MrecAdListener {

    /**
     * Called when a new ad is loaded and the ad will potentially be visualized for the first time by
     * the user. This offers a chance to hide loading spinners, show the view, etc.
     */
    fun onMrecAdLoaded(adInfo: AdInfo) {}

    /**
     * Called when Sirius failed to load an ad for this placement from any provider.
     */
    fun onMrecAdLoadFailed(error: LoadError) {}

    /**
     * Called when revenue for the ad is reported.
     */
    fun onMrecAdRevenue(adInfo: AdInfo) {}

    /**
     * Called right after an ad impression is notified by the third party implementation.
     */
    fun onMrecAdShown(adInfo: AdInfo) {}

    /**
     * Called right after an ad click is notified by the third party implementation.
     */
    fun onMrecAdClicked(adInfo: AdInfo) {}

    /**
     * Called when Sirius failed to show an ad for this placement.
     */
    fun onMrecAdShowFailed(info: AdInfo?, error: ShowError) {}

}
