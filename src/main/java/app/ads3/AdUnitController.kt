/*
 * Loads native ads through the selector and shows them through the display controller, with
 * readiness and teardown also delegated to the display side. The two collaborators are linked once
 * at construction, so loading and showing can be called in any order after the object exists.
 */
package app.ads3

import ad.selection.AdLoader
import android.app.Activity
import android.view.View
import app.ads.AdLoadListener
import app.ads.AdStateListener
import ads.mediation.AdUnit2
import ads.mediation.NativeAdManager
import nativead.NativeAdControl

/**
 * class brings together the responsibilities of getting ads (via selector controller)
 * and displaying those ads (through display controller)
 */
internal class AdUnitController(
    private val adUnit: AdUnit2,
    private val selectorController: AdLoader,
    private val displayController: NativeAdControl
) : NativeAdManager {

    init {
        // Hands the loader to the display controller as its result callback before any load or
        // show call can happen.
        displayController.setResultCallback(selectorController)
    }

    override suspend fun loadNativeAdView(
        activity: Activity,
        adLoadCallback: AdLoadListener
    ) {
        selectorController.loadAd(activity, adLoadCallback)
    }

    override fun destroy() {
        displayController.close()
    }

    override fun isReady(): Boolean = displayController.isReady()


    override fun showNativeAd(
        activity: Activity,
        adShowCallback: AdStateListener,
        map: Map<String, View>
    ) {
        displayController.show(activity, adShowCallback,map)
    }
}
