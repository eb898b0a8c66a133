/*
 * Interstitial handle: like a banner but without view, size or anchor, keeping listeners, custom
 * parameters and separate load and show calls.
 */
package com.elvelin.sirius.api

import android.app.Activity

interface InterstitialAd {
    var customParameters: Map<String, Any>?

    val bestLoadedAd: AdInfo?

    var listener: InterstitialAdListener?
    var bestLoadedAdListener: BestLoadedAdListener?

    fun load(activity: Activity)
    fun show(activity: Activity)
}
