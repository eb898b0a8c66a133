/*
 * Presents banner ads for one ad unit, building a BannerAdContainer on the first attachToHost and
 * reusing it afterwards. AdContainerBase.display takes the view this presenter returns, places it
 * in that container, then adds the container to the current host. isAdjustable is only passed to
 * the container when it is built, so it has to be set before the first attachToHost to affect
 * sizing.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import ads.adapter.AdapterEventListener
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerBase
import adbanner.BannerAd2
import app.service2.AppService
import adunit.AdUnit2
import host.HostView
import debuglog.LogTags

/**
 * A component which handles the presentation of a banner ad.
 *
 * @property adUnit [AdUnit2] associated with the ads of this container
 * @property appServices Services provided by the app to perform device calls
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BannerContainerPresenter(
    protected val adUnit: AdUnit2,
    private val appServices: AppService
) : AdContainerBase<BannerAd2>(),
    BannerContainer {

    interface Factory {
        fun create(adUnit: AdUnit2): BannerContainerPresenter
    }

    override var isAdjustable: Boolean = false
        set(value) {
            LogTags.log("$adUnit   Choreographer setIsAdjustable($value)")
            field = value
        }

    override fun attachToHost(activity: Activity, hostView: HostView) {
        LogTags.log("$adUnit   Choreographer updateAppAdContainer() - Entry")
        // The host is replaced on every call, so later display or show calls add the reused
        // container to this host.
        parentView = hostView

        if (containerView == null) {
            LogTags.log("$adUnit   Choreographer updateAppAdContainer() - setup navidadAdContainer")
            containerView = BannerAdContainer(activity, appServices, isAdjustable)
        }
        LogTags.log("$adUnit   Choreographer updateAppAdContainer() - Exit")
    }

    override fun getProviderAdView2(
        adAdapter: BannerAd2,
        adAdapterShowCallback: AdapterEventListener
    ): View? {
        LogTags.log("$adUnit   Choreographer getProviderAdView(${adAdapter.adUnitId})")

        // Returning null makes display log a message and stop, leaving the container unchanged.
        return adAdapter.createView(adAdapterShowCallback)

    }
}
