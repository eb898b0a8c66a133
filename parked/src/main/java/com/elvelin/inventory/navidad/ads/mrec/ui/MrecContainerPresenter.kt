/*
 * Presents MREC ads for one ad unit through the same AdContainerBase flow as banners, but with an
 * MrecAdContainer that takes only the activity.
 */
package com.elvelin.inventory.navidad.ads.mrec.ui

import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import ad.view.MrecAdAdapter
import ads.adapter.AdapterEventListener
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerBase
import adunit.AdUnit2
import host.HostView

/**
 * Implementation for displaying MREC provider banners.
 *
 * @property adUnit [AdUnit2] associated with the ads of this container
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class MrecContainerPresenter(
    private val adUnit: AdUnit2
) : AdContainerBase<MrecAdAdapter>() {

    interface Factory {
        fun create(adUnit: AdUnit2): MrecContainerPresenter
    }

    override fun attachToHost(activity: Activity, hostView: HostView) {
        // Clears every child of the previous host before switching hosts; on the first call there
        // is no host yet, so nothing is removed.
        parentView?.removeAllViews()
        parentView = hostView

        // The container is built once and then reused for every later host.
        if (containerView == null) {
            val newView = MrecAdContainer(activity)
            containerView = newView
        }
    }

    override fun getProviderAdView2(
        adAdapter: MrecAdAdapter,
        adAdapterShowCallback: AdapterEventListener
    ): View? {
        return adAdapter.createView(adAdapterShowCallback)
    }
}
