/*
 * Provides one shared object that implements A11Api by passing every call, with its arguments
 * unchanged, to a single A11ApiImpl. That instance is built once, when A11 is first accessed, so
 * all callers share its state. Whether init must come before the other calls is up to that
 * implementation.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import android.app.Application
import app.ads2.A11ApiImpl
import com.elvelin.sirius.api.A11Api
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.Logger
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.Privacy
import com.elvelin.sirius.api.PublisherProvidedSignals
import com.elvelin.sirius.api.RewardedAd
import com.elvelin.sirius.api.SafeAreaMode

/**
 * Returns a new A11ApiImpl on each call. A11 calls it once, when its delegate field is
 * initialized.
 */
private fun createA11Api(): A11ApiImpl {
    return A11ApiImpl()
}

object A11 : A11Api {
    private val delegate: A11ApiImpl = createA11Api()

    /**
     * The three init overloads differ in whether a static config, host URLs or both are supplied.
     * Each forwards its arguments as-is.
     */
    override fun init(application: Application, appKey: String, staticConfig: String) = delegate.init(application, appKey, staticConfig)
    override fun init(application: Application, appKey: String, staticConfig: String, hostUrls: List<String>) = delegate.init(application, appKey, staticConfig, hostUrls)
    override fun init(application: Application, appKey: String, hostUrls: List<String>) = delegate.init(application, appKey, hostUrls)

    override fun addLogger(logger: Logger) = delegate.addLogger(logger)
    override fun setTestAds(testAds: Boolean) = delegate.setTestAds(testAds)
    override fun setSafeAreaMode(mode: SafeAreaMode) = delegate.setSafeAreaMode(mode)
    override fun getInterstitialAd(adUnitId: String): InterstitialAd = delegate.getInterstitialAd(adUnitId)
    override fun getRewardedAd(adUnitId: String): RewardedAd = delegate.getRewardedAd(adUnitId)
    override fun getBannerAd(adUnitId: String): BannerAd = delegate.getBannerAd(adUnitId)
    override fun getMrecAd(adUnitId: String): MrecAd = delegate.getMrecAd(adUnitId)
    override fun removeLogger(logger: Logger) = delegate.removeLogger(logger)
    /**
     * These getters read the delegate on every access rather than caching the value.
     */
    override val privacy: Privacy
        get() = delegate.privacy
    override val publisherProvidedSignals: PublisherProvidedSignals
        get() = delegate.publisherProvidedSignals
    override fun launchDebugMenu(activity: Activity) = delegate.launchDebugMenu(activity)
}
