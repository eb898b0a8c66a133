/*
 * Declares the library's entry point: three init overloads that take the application with
 * different mixes of key, secret and adapter list, logger registration, a debug menu, test-ad and
 * safe-area switches, privacy and signal objects, and factories that return a banner,
 * interstitial, rewarded or MREC handle for an ad unit id.
 */
package com.elvelin.sirius.api

import android.app.Activity
import android.app.Application

interface A11Api {
    fun init(application: Application, appKey: String, adapters: List<String>)
    fun init(application: Application, appSecret: String, appKey: String, adapters: List<String>)
    fun init(application: Application, appSecret: String, appKey: String)
    fun setSafeAreaMode(mode: SafeAreaMode)
    fun launchDebugMenu(activity: Activity)
    fun addLogger(logger: Logger)
    fun removeLogger(logger: Logger)

    fun getBannerAd(adUnitId: String): BannerAd
    fun getInterstitialAd(adUnitId: String): InterstitialAd
    fun getRewardedAd(adUnitId: String): RewardedAd

    fun getMrecAd(adUnitId: String): MrecAd

    val privacy: Privacy
    val publisherProvidedSignals: PublisherProvidedSignals

    fun setTestAds(enabled: Boolean)
}
