/*
 * Interstitial callbacks with empty defaults, so implementers override only what they need; they
 * add a closed event to the banner events, and a show failure may come without ad info.
 */
package com.elvelin.sirius.api

interface InterstitialAdListener {
    fun onInterstitialAdLoaded(adInfo: AdInfo) {}
    fun onInterstitialAdLoadFailed(error: LoadError) {}
    fun onInterstitialAdClicked(adInfo: AdInfo) {}
    fun onInterstitialAdShown(adInfo: AdInfo) {}
    fun onInterstitialAdShowFailed(adInfo: AdInfo?, error: ShowError) {}
    fun onInterstitialAdClosed(adInfo: AdInfo) {}
    fun onInterstitialAdRevenue(adInfo: AdInfo) {}
}
