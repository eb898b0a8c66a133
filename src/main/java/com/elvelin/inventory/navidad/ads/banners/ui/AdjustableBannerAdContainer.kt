/*
 * Banner ad view whose height is fixed at 50 unless it is adjustable, in which case both
 * dimensions wrap content. Binding passes the adapter's size choice and requested width to
 * BannerAdLayoutHelper, which sets the inner view's layout params.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import ads.banner.BannerAdAdapter
import ads.banner.requestedWidthDp
import app.ads2.AppService
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerView

internal class AdjustableBannerAdContainer(
	activity: Activity,
	appServices: AppService,
	isAdjustable: Boolean
) : AdContainerView<BannerAdAdapter>(activity.also { constructingAdjustable.set(isAdjustable) }) {
	init {
		// Clearing it makes later getAdSize calls use the adjustable field. Left set, it would
		// carry over to the next container built on this thread.
		constructingAdjustable.remove()
		this.appServices = appServices
	}
	
	private var adjustable: Boolean = isAdjustable
	
	// Example: not adjustable gives (WRAP_CONTENT, 50), adjustable gives (WRAP_CONTENT,
	// WRAP_CONTENT). The thread-local value wins over the field while it is set.
	override fun getAdSize(): Pair<Int, Int> = Pair(FrameLayout.LayoutParams.WRAP_CONTENT, if (!(constructingAdjustable.get() ?: adjustable)) 50 else FrameLayout.LayoutParams.WRAP_CONTENT)
	
	override fun bindAdView(adAdapter: BannerAdAdapter, internalAdView: RelativeLayout) {
		val adSize = adAdapter.createContainer(activity)
		BannerAdLayoutHelper.applyBannerSize(internalAdView, adSize, appServices!!, adAdapter.requestedWidthDp())
	}
	
	fun setAdjustable(value: Boolean) { adjustable = value }
	
	private companion object {
		// Holds isAdjustable while AdContainerView is being constructed, before fields are set.
		private val constructingAdjustable = ThreadLocal<Boolean>()
	}
}
