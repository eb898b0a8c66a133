/*
 * Shows view-based ads by moving a subclass-supplied ad view into an AdContainerView and attaching
 * that holder to a parent group. Subclasses implement prepare and must set adView and
 * containerView before show or showExisting, since both dereference them with !!. show asks
 * getProviderAdView for a view, detaches it, hands it to showAd, then attaches and reveals the
 * holder. release destroys the holder and clears containerView.
 */
package com.elvelin.inventory.navidad.ads.util.adcontainer

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import ad.adapter.AdAdapter
import ad.adapter.AdEventListener
import ads.mediation.AdUnit2
import adformat.siriusLogger
import app.ads2.AppService

/**
 *         An ad container that displays a view type ad.
 *         It allows custom rendering per ad adapter
 */
abstract class ViewAdContainer<T : AdAdapter> : AdContainer<T> {
    protected var adView: AdContainerView<T>? = null
    protected var containerView: ViewGroup? = null

    private fun attachAndShow(adContainerView: AdContainerView<T>, appServices: AppService, adUnit: AdUnit2) {
        // The holder is moved only when it is not already in containerView. It is first detached
        // from any old parent, because addView throws for a child that still has one.
        if (containerView != adContainerView.parent) {
            removeFromParent(adContainerView)
            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
            containerView!!.addView(adContainerView, FrameLayout.LayoutParams(-1, -2))
        }
        adContainerView.show()
    }

    override fun release() {
        // adView is destroyed but stays referenced, while containerView is cleared.
        adView?.destroy()
        containerView = null
    }

    override fun showExisting(appServices: AppService, adUnit: AdUnit2, callback: AdEventListener) {
        siriusLogger.debug("Displaying previously shown container.")
        attachAndShow(adView!!, appServices, adUnit)
    }

    override fun hide(appServices: AppService, adUnit: AdUnit2) {
        adView?.hide()
    }

    /**
     * hide leaves containerView set, so this stays true after hide and turns false only after
     * release.
     */
    override val isShowing: Boolean
        get() = containerView != null

    override fun show(adAdapter: T, appServices: AppService, adUnit: AdUnit2, callback: AdEventListener) {
        val view = getProviderAdView(adAdapter, callback)
        if (view == null) {
            siriusLogger.debug("AdapterView null, returning.")
            return
        }

        siriusLogger.debug("Displaying container with new adAdapter.")
        // The provider's view may still sit in an earlier parent, and addView inside showAd would
        // throw if it did.
        removeFromParent(view)
        adView!!.showAd(adAdapter, view)
        attachAndShow(adView!!, appServices, adUnit)
    }

    /**
     * @return null if unable to display or returning
     */
    protected abstract fun getProviderAdView(adAdapter: T, adAdapterShowCallback: AdEventListener): View?

    protected fun removeFromParent(view: View) {
        (view.parent as? ViewManager)?.removeView(view)
    }
}
