/*
 * Sizes a banner's inner view from the adapter's chosen size. NORMAL pins it to 320 by 50 dp.
 * FIT_PARENT and MAX_ADAPTIVE wrap the height and take the width from the requested dp, else the
 * activity's safe-area width, else wrap content.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import ads.mediation.AdSize as BannerAdSize
import app.ads2.AppService
import com.elvelin.inventory.navidad.core.common.dpToPx
import com.elvelin.felis.errorreporting.FelisErrorReporting

internal object BannerAdLayoutHelper {
	
	fun applyBannerSize(bannerAdView: RelativeLayout, bannerAdSize: BannerAdSize, appServices: AppService, requestedWidthDp : Int?) {
		
		// With no layout params there is nothing to size, so a breadcrumb is reported and the view
		// is left as it is.
		if(bannerAdView.layoutParams == null) { FelisErrorReporting.reportBreadcrumb("Banner LayoutParams null"); return }
		
		val layoutParams = bannerAdView.layoutParams
		
		when (bannerAdSize) {
			BannerAdSize.NORMAL -> {
				layoutParams.height = dpToPx(50)
				layoutParams.width = dpToPx(320)
			}

			BannerAdSize.FIT_PARENT -> {
				layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
				// Example: requestedWidthDp 300 gives dpToPx(300); null with an Activity context
				// gives safeAreaWidth; a non-Activity context gives WRAP_CONTENT.
				layoutParams.width =
					requestedWidthDp?.let { dpToPx(it) } ?:
					(bannerAdView.context as? Activity)?.let {
						appServices.safeAreaWidth(it)
					} ?: FrameLayout.LayoutParams.WRAP_CONTENT
			}
			BannerAdSize.MAX_ADAPTIVE -> {
				layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
				layoutParams.width =
					requestedWidthDp?.let { dpToPx(it) } ?:
					(bannerAdView.context as? Activity)?.let {
						appServices.safeAreaWidth(it)
					} ?: FrameLayout.LayoutParams.WRAP_CONTENT
			}
		}
	}
	
	
}
