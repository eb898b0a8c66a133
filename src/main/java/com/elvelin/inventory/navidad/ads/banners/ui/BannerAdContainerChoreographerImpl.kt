/*
 * Hosts banners for one ad unit. prepare stores the host view and a weak activity reference,
 * pushes the current safe-area insets and creates the AdjustableBannerAdContainer once with the
 * current adjustable flag. A coroutine then collects safe-area mode changes and re-applies insets
 * on the main thread while the activity is still reachable. release cancels that coroutine and
 * drops the activity before the base cleanup.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.view.View
import ads.banner.BannerAdAdapter
import ads.mediation.AdUnit2 as AdUnit
import ad.adapter.AdEventListener
import app.ads2.AppService
import com.elvelin.inventory.navidad.ads.util.adcontainer.ViewAdContainer
import com.elvelin.sirius.api.SafeAreaMode
import adformat.siriusLogger as SiriusLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ui.banner.BannerAdContainer
import java.lang.ref.WeakReference

class BannerAdContainerChoreographerImpl(
    protected val adUnit: AdUnit,
    private val appServices: AppService
) : ViewAdContainer<BannerAdAdapter>(), BannerAdContainerChoreographer {
	
	interface BannerAdContainerChoreographerFactory {
		fun create(adUnit: AdUnit) : BannerAdContainerChoreographerImpl
	}
	
	/**
	 * Only read when prepare creates the inner container, so changing it later does not reach an
	 * existing AdjustableBannerAdContainer.
	 */
	private var adjustable = false
	
	private var safeAreaJob: Job? = null
	/**
	 * Held weakly so the long-running collector does not keep the activity alive; once it is
	 * cleared, mode changes do nothing.
	 */
	private var activityRef: WeakReference<Activity>? = null
	
	override fun release() {
		safeAreaJob?.cancel()
		safeAreaJob = null
		activityRef = null
		super.release()
	}
	
	override val isAdjustable: Boolean
		get() = adjustable
	override fun setAdjustable(value: Boolean) {
		SiriusLogger.log("$adUnit   Choreographer setIsAdjustable($value)")
		adjustable = value
	}
	
	override fun prepare(activity: Activity, hostView: BannerAdContainer) {
		SiriusLogger.log("$adUnit   Choreographer updateAppAdContainer() - Entry")
		containerView = hostView
		activityRef = WeakReference(activity)
		hostView.setSafeAreaInsets(appServices.getSafeAreaInsets(activity))
		observeSafeAreaChanges(hostView)
		
		// The inner view is created once and reused by later prepare calls, even ones with a
		// different activity.
		if(adView == null) {
			SiriusLogger.log("$adUnit   Choreographer updateAppAdContainer() - setup navidadAdContainer")
			adView = AdjustableBannerAdContainer(activity, appServices, adjustable)
		}
		SiriusLogger.log("$adUnit   Choreographer updateAppAdContainer() - Exit")
	}
	
	override fun getProviderAdView(adAdapter: BannerAdAdapter, adAdapterShowCallback: AdEventListener): View? {
		SiriusLogger.log("$adUnit   Choreographer getProviderAdView(${adAdapter.adapterName})")
		return adAdapter.createView(adAdapterShowCallback)
	}
	
	// Re-applies the safe area insets to the host view whenever the safe area mode changes.
	private fun observeSafeAreaChanges(hostView: BannerAdContainer) {
		// Cancelling first means repeated prepare calls leave only one collector running.
		safeAreaJob?.cancel()
		safeAreaJob = appServices.taskExecutorService.scope.launch {
			appServices.safeAreaService.safeAreaMode.collect(SafeAreaModeCollector(this@BannerAdContainerChoreographerImpl, hostView))
		}
	}
	
	private class SafeAreaModeCollector(
		private val choreographer: BannerAdContainerChoreographerImpl,
		private val hostView: BannerAdContainer,
	) : kotlinx.coroutines.flow.FlowCollector<SafeAreaMode> {
		override suspend fun emit(value: SafeAreaMode) {
			handleSafeAreaMode(value)
		}
		
		private suspend fun handleSafeAreaMode(mode: SafeAreaMode) {
			// The emitted mode itself is unused; insets are read again from the activity and
			// applied on the main thread because they change a view.
			val act = choreographer.activityRef?.get()
			if(act != null) {
				choreographer.appServices.taskExecutorService.runOnMainThread { applySafeArea(hostView, choreographer, act) }
			}
		}
		
		private fun applySafeArea(hostView: BannerAdContainer, choreographer: BannerAdContainerChoreographerImpl, act: Activity,) {
			hostView.setSafeAreaInsets(choreographer.appServices.getSafeAreaInsets(act))
		}
	}
}
