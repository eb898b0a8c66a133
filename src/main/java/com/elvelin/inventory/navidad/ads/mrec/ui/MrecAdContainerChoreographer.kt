/*
 * Hosts MREC ads. Each prepare empties the previous host view, adopts the new one and creates the
 * MrecAdContainer only once; provider views come from the adapter's getAdView.
 */
package com.elvelin.inventory.navidad.ads.mrec.ui

import android.app.Activity
import android.view.View
import ads.mediation.AdUnit2 as AdUnit
import ad.adapter.AdEventListener
import ads.mrec.MrecAdAdapter
import com.elvelin.inventory.navidad.ads.util.adcontainer.ViewAdContainer
import ui.banner.BannerAdContainer

class MrecAdContainerChoreographer(
    private val adUnit: AdUnit
) : ViewAdContainer<MrecAdAdapter>() {
	
	interface MrecAdContainerChoreographerFactory {
		fun create(adUnit: AdUnit) : MrecAdContainerChoreographer
	}
	
	override fun prepare(activity: Activity, hostView: BannerAdContainer) {
		// Emptying the old host detaches the reused ad view, since an Android view can have only
		// one parent; on the first call there is no old host, so nothing happens.
		containerView?.removeAllViews()
		containerView = hostView
		if(adView == null) { adView = MrecAdContainer(activity) }
	}
	
	override fun getProviderAdView(adAdapter: MrecAdAdapter, adAdapterShowCallback: AdEventListener): View? {
		return adAdapter.getAdView(adAdapterShowCallback)
	}
}
