/*
 * Sizes a banner's RelativeLayout by changing its existing layout params in place, choosing the
 * size from the AdViewHandle kind; BannerAdContainer.bindAdAdapter calls it with the adapter's
 * requested width. NORMAL gets a fixed 320 by 50 dp, converted to pixels. FIT_PARENT and
 * MAX_ADAPTIVE wrap their height and take their width from the first source that yields a value.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.RestrictTo
import ads.format.SiriusLogs
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.DisplayUnits
import adunit.AdViewHandle

/**
 * Behavior for sizing a banner ad according to various size settings and the device
 * properties.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object BannerAdSizer {

    @Suppress("Detekt.ComplexMethod")
    fun sizeBannerView(
        bannerAdView: RelativeLayout,
        bannerAdSize: AdViewHandle,
        appServices: AppService,
        requestedWidthDp: Int?,
    ) {
        // With no layout params there is nothing to change, so the method only logs a warning and
        // leaves the view as it is.
        if (bannerAdView.layoutParams == null) {
            SiriusLogs.getLogger().warn("Banner LayoutParams null")
            return
        }
        val layoutParams = bannerAdView.layoutParams
        when (bannerAdSize) {
            AdViewHandle.NORMAL -> {
                layoutParams.apply {
                    height = DisplayUnits.dpToPx(50)
                    width = DisplayUnits.dpToPx(320)
                }
            }

            AdViewHandle.FIT_PARENT, AdViewHandle.MAX_ADAPTIVE -> {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Width fallback: a requested 300 becomes dpToPx(300); with no request and an
                // Activity context, the app's available width is used; otherwise WRAP_CONTENT.
                layoutParams.width = requestedWidthDp?.let {
                    DisplayUnits.dpToPx(it)
                } ?: (bannerAdView.context as? Activity)?.let { activity ->
                    appServices.getAvailableWidth(activity)
                } ?: ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
