/*
 * Calls show on an interstitial, a splash and a native ad before any of them has loaded, and
 * checks that each reports AD_NOT_READY to its listener. HeardShow adapts the O7AdsNavidad
 * AdStateListener to a shared list, recording the shown, hidden and show-failed callbacks as
 * "<format> <event>" and ignoring the rest; A11NavidadFormatsTest uses it too. The interstitial
 * reports through the A11 API with a ShowError, while the two O7AdsNavidad formats report an
 * SdkError whose code is recorded. The test expects the same AD_NOT_READY text from both.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import ads.di.AdsGraph
import ads.mediation.AdUnit2
import app.ads.AdCallbackParams
import app.ads.AdStateListener
import app.errors.SdkError
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.ShowError
import com.elvelin.sirius.sdk.A11Start.logs
import java.util.concurrent.CopyOnWriteArrayList
import navidad.runtime.NavidadRuntime
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

/** Records each show callback of an O7AdsNavidad show as "<format> <callback>". */
class HeardShow(private val format: String, private val heard: MutableList<String>) : AdStateListener {
    /**
     * The format label is prepended so one list can serve several formats at once.
     */
    override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) { heard += "$format shown" }
    override fun onAdExpired(adInfo: AdInfo) {}
    override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {}
    override fun onAdHidden(adInfo: AdInfo, params: AdCallbackParams) { heard += "$format hidden" }
    override fun onAdDestroyed(adInfo: AdInfo, params: AdCallbackParams) {}
    override fun onInitialized(adUnit: AdUnit2) {}
    /**
     * adInfo may be null here, so only the error code is recorded.
     */
    override fun onAdShowFailed(adInfo: AdInfo?, error: SdkError, params: AdCallbackParams) { heard += "$format ${error.code}" }
}

@RunWith(RobolectricTestRunner::class)
class A11ShowBeforeLoadTest {
    @Test
    fun aShowBeforeLoadReachesTheHostAsNotReady() {
        A11.addLogger(A11Start.logger)
        A11Start.server
        A11.init(RuntimeEnvironment.getApplication(), "app-key", listOf(StandInServer.HOST_URL))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = CopyOnWriteArrayList<String>()
        // apply sets the listener before show is called on the returned ad, so the failure
        // callback has a listener to reach.
        A11.getInterstitialAd("stand-in-interstitial").apply {
            listener = object : InterstitialAdListener {
                override fun onInterstitialAdShowFailed(adInfo: AdInfo?, error: ShowError) { heard += "interstitial $error" }
            }
        }.show(activity)
        // Built after A11.init and wired into the AdsGraph the same way A11Start.services does it.
        val navidad = O7AdsNavidad().also { (NavidadRuntime.graph as AdsGraph).init(it) }
        navidad.showSplash("stand-in-splash", activity, HeardShow("splash", heard))
        // An empty view map is passed for the native ad.
        navidad.showNative("stand-in-native", activity, HeardShow("native", heard), emptyMap())

        // map gives "interstitial AD_NOT_READY", "splash AD_NOT_READY" and "native AD_NOT_READY".
        val all = listOf("interstitial", "splash", "native").map { "$it AD_NOT_READY" }
        // The callbacks may arrive later, so the main looper is idled until all three are heard.
        A11Start.waitFor { heard.containsAll(all) }
        A11Start.server.close()
        assertTrue(heard.toString() + logs.takeLast(40).joinToString("\n"), heard.containsAll(all))
    }
}
