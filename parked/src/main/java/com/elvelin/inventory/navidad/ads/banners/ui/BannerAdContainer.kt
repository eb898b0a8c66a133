package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerView
import adbanner.BannerAd2
import bannerad.getRequestedWidthDp
import app.service2.AppService

/**
 * Behavior for displaying banner provider banners.
 *
 * @param activity Activity hosting the container
 * @param appServices Services provided by the app to perform device calls
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BannerAdContainer(activity: Activity, appServices: AppService, isAdjustable: Boolean) :
    AdContainerView<BannerAd2>(activity.also { constructingAdjustable.set(isAdjustable) }) {

    private var adjustable: Boolean = isAdjustable

    /**
     * setAdjustable changes no size already applied, because getAdSize is read only once, while
     * AdContainerView is being constructed.
     */
    init {
        constructingAdjustable.remove()
        this.appServices = appServices
    }

    fun setAdjustable(adjustable: Boolean) {
        this.adjustable = adjustable
    }

    /**
     * Heights other than WRAP_CONTENT are in dp: AdContainerView scales 50 by screen density, and
     * WRAP_CONTENT passes through unscaled.
     */
    override fun getAdSize(): Pair<Int, Int> {
        return Pair(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (constructingAdjustable.get() ?: adjustable) ViewGroup.LayoutParams.WRAP_CONTENT else 50
        )
    }

    override fun bindAdAdapter(adAdapter: BannerAd2, internalAdView: RelativeLayout) {
        val adViewHandle = adAdapter.createLoader(activity)
        // appServices is assigned in init, so it is non-null once an adapter is bound.
        BannerAdSizer.sizeBannerView(internalAdView, adViewHandle, appServices!!, adAdapter.getRequestedWidthDp())
    }

    private companion object {
        // Holds isAdjustable while AdContainerView is being constructed, before fields are set.
        private val constructingAdjustable = ThreadLocal<Boolean>()
    }
}
