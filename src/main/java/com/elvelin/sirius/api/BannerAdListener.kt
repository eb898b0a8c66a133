/*
 * Banner callbacks, each with an empty default body so implementers override only the events they
 * need; a show failure may come without ad info.
 */
package com.elvelin.sirius.api

interface BannerAdListener {
    fun onBannerAdLoaded(adInfo: AdInfo) {}
    fun onBannerAdLoadFailed(error: LoadError) {}
    fun onBannerAdClicked(adInfo: AdInfo) {}
    fun onBannerAdShown(adInfo: AdInfo) {}
    fun onBannerAdShowFailed(adInfo: AdInfo?, error: ShowError) {}
    fun onBannerAdRevenue(adInfo: AdInfo) {}
}
