package com.elvelin.inventory.navidad.ads.util.adcontainer

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import ads.adapter.AdAdapter
import ads.adapter.AdapterEventListener
import ads.format.SiriusLogs
import app.service2.AppService
import adunit.AdUnit2

/**
 * Base implementation for a view of any ad type.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class AdContainerBase<T : AdAdapter> : AdContainer<T> {

    protected var containerView: AdContainerView<T>? = null
    protected var parentView: ViewGroup? = null

    /**
     * True once a host is set, until release. It does not check whether the view is actually in
     * the hierarchy.
     */
    override val isAttached: Boolean
        get() = null != parentView

    /**
     * Handles implementation for attaching the ad adContainer to its window.
     */
    private fun attach(adContainer: AdContainerView<T>, appServices: AppService, adUnit: AdUnit2) {
        // Repeated show calls on the same host skip remove and re-add. Otherwise the container
        // leaves its old parent first, because addView throws for a child that already has a
        // parent.
        if (parentView != adContainer.parent) {
            removeFromParent(adContainer)
            // Requires attachToHost before display or show; after release parentView is null and
            // this throws.
            parentView!!.addView(adContainer, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        adContainer.show()
    }

    /**
     * Clear this instance and its resources.
     */
    override fun release() {
        // containerView and its adapter are kept, so a later attachToHost reuses them; the adapter
        // is not cleaned up here.
        containerView?.detach()
        parentView = null
    }

    /**
     * Display method override for concrete classes.  Called when type is realized.
     */
    protected abstract fun getProviderAdView2(
        adAdapter: T,
        adAdapterShowCallback: AdapterEventListener
    ): View?

    /**
     * Handles implementation for displaying the provider ad instance
     */
    @UiThread
    override fun display(
        adAdapter: T,
        appServices: AppService,
        adUnit: AdUnit2,
        callback: AdapterEventListener
    ) {
        val adView = getProviderAdView2(adAdapter, callback)
        if (null == adView) {
            SiriusLogs.getLogger().debug("AdapterView null, returning.")
            return
        }

        SiriusLogs.getLogger().debug("Displaying container with new adAdapter.")
        // The adapter may return a view still attached elsewhere; setAdContent's addView would
        // reject it.
        removeFromParent(adView)

        // Requires attachToHost to have created the container.
        val adContainer = containerView!!
        adContainer.setAdContent(adAdapter, adView)
        attach(adContainer, appServices, adUnit)
    }

    /**
     * Hide method override for concrete classes.  Called when we have no ad to show but
     * a view must be hidden somehow.
     */
    @UiThread
    override fun hide(appServices: AppService, adUnit: AdUnit2) {
        // Only changes visibility; the view stays in its parent.
        containerView?.hide()
    }

    /**
     * Show the previously set ([display] or [hide]) ad view.
     *
     * @param appServices Services provided by the app to perform device calls
     * @param adUnit [AdUnit2] associated with this ad
     */
    @UiThread
    override fun show(appServices: AppService, adUnit: AdUnit2, callback: AdapterEventListener) {
        SiriusLogs.getLogger().debug("Displaying previously shown container.")
        // If display never set an adapter, this shows the empty container.
        attach(containerView!!, appServices, adUnit)
    }

    /**
     * Detach the view from its parent.
     */
    @UiThread
    protected fun removeFromParent(view: View) {
        (view.parent as? ViewManager)?.removeView(view)
    }
}
