/*
 * Banner handle that exposes its view, size and anchor settings, custom parameters, the best
 * loaded ad and two listeners, with separate load and show calls.
 */
package com.elvelin.sirius.api

import android.app.Activity
import android.view.View

interface BannerAd {
    val adView: View

    var customParameters: Map<String, Any>?

    val bestLoadedAd: AdInfo?

    var adSize: BannerAdSize
    var anchor: BannerAnchor

    var listener: BannerAdListener?
    var bestLoadedAdListener: BestLoadedAdListener?

    fun load(activity: Activity)
    fun show(activity: Activity)
}
