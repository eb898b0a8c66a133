/*
 * Declares what a holder of banner ads must do: prepare binds it to an activity and container,
 * show or showExisting displays an adapter's ad, hide conceals it, and release frees it.
 */
package com.elvelin.inventory.navidad.ads.util.adcontainer

import android.app.Activity
import ad.adapter.AdAdapter
import ad.adapter.AdEventListener
import ads.mediation.AdUnit2
import app.ads2.AppService
import ui.banner.BannerAdContainer

interface AdContainer<T : AdAdapter> {
    fun prepare(currentActivity: Activity, container: BannerAdContainer)
    fun release()

    fun showExisting(appServices: AppService, adUnit: AdUnit2, callback: AdEventListener)
    fun show(adAdapter: T, appServices: AppService, adUnit: AdUnit2, callback: AdEventListener)
    fun hide(appServices: AppService, adUnit: AdUnit2)

    val isShowing: Boolean
}
