/*
 * Provides a relative layout that inflates an ad frame, sizes its inner ad view from a
 * subclass-supplied size, and swaps ad views into that inner view. Subclasses supply the size and
 * a binding step. showAd replaces the content and cancels the previous adapter when a different
 * one arrives. show makes the layout visible and binds the current adapter again.
 */
package com.elvelin.inventory.navidad.ads.util.adcontainer

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import ad.adapter.AdAdapter
import app.ads2.AppService

abstract class AdContainerView<T : AdAdapter>(context: Context) : RelativeLayout(context) {
    private var currentAdapter: T? = null
    private lateinit var internalAdView: RelativeLayout

    var appServices: AppService? = null

    init {
        // init runs inside the constructor, so the subclass's getAdSize is called before any
        // subclass property initializers have run.
        init(context)
    }

    /**
     * Initial ad measurement
     */
    protected abstract fun getAdSize(): Pair<Int, Int>

    /**
     * Render the appropriate content that the adapter returns into the container
     */
    protected abstract fun bindAdView(adAdapter: T, internalAdView: RelativeLayout)

    private fun applySize(view: View, size: Pair<Int, Int>) {
        val (w, h) = convertSize(size)
        // The inflated inner view must sit in a ConstraintLayout, or this cast throws.
        view.layoutParams = (view.layoutParams as ConstraintLayout.LayoutParams).apply {
            width = w
            height = h
        }
    }

    private fun convertSize(size: Pair<Int, Int>): Pair<Int, Int> {
        return Pair(toPixels(size.first), toPixels(size.second))
    }

    /**
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through unchanged, and other values are scaled
     * by density, e.g. 50 at density 2.75 gives 137.5, truncated to 137.
     */
    private fun toPixels(size: Int): Int = if (size == RelativeLayout.LayoutParams.MATCH_PARENT ||
        size == RelativeLayout.LayoutParams.WRAP_CONTENT
    ) size else (size * resources.displayMetrics.density).toInt()

    private fun init(context: Context) {
        inflate(context, R.layout.ad_container, this)
        // The layout starts hidden and appears only when show() is called.
        visibility = GONE
        gravity = Gravity.CENTER
        internalAdView = findViewById(R.id.internal_ad_view)
        applySize(internalAdView, getAdSize())
    }

    open fun destroy() {
        removeFromParent(this)
    }

    open fun hide() {
        visibility = GONE
    }

    /**
     * Throws if the view was built with a context that is not an Activity.
     */
    protected val activity: Activity
        get() = context as Activity

    protected fun removeFromParent(view: View) {
        (view.parent as? ViewManager)?.removeView(view)
    }

    open fun showAd(adAdapter: T, ad: View) {
        // The old adapter is cancelled only when a different adapter replaces it, so showing the
        // same adapter again keeps it alive.
        currentAdapter?.let {
            if (it != adAdapter) it.cancel()
        }
        internalAdView.removeAllViews()
        internalAdView.addView(ad)

        bindAdView(adAdapter, internalAdView)
        currentAdapter = adAdapter
    }

    open fun show() {
        visibility = VISIBLE
        // Binding is repeated on each show, so reshowing refreshes the content; with no ad shown
        // yet, nothing is bound.
        currentAdapter?.let { bindAdView(it, internalAdView) }
        invalidate()
    }
}
