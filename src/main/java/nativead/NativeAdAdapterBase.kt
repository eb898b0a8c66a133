package nativead

import android.app.Activity
import ad.adapter.AdEventListener
import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import adapters.NativeAdViews
import app.ads2.AppService

/**
 * Base class for native ad adapters.
 */
abstract class NativeAdAdapterBase(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), NativeAdAdapter {

    init {
        // Every native adapter starts with filterConfig disabled, and this runs before any
        // subclass initializer.
        filterConfig.testVerifySdk = false
    }

    /**
     * Readiness is whatever telemetry reports as loaded.
     */
    override fun isReady(): Boolean {
        return telemetry.isAdLoaded
    }

    override fun show(
        activity: Activity,
        adDisplayListener: AdEventListener?,
        nativeAdPlaceholderViews: NativeAdViews
    ) {
        // This must be called on the main thread. The listener is set before rendering, so events
        // raised during render reach it.
        mainThreadDispatcher.checkMainThread()
        setAdEventListener(adDisplayListener)

        // The real render method should be implemented in the adapter
        renderNativeAd(activity, adDisplayListener, nativeAdPlaceholderViews)
    }

    /**
     * Renders the native ad on the given activity.
     *
     * @param activity              activity to render the ad on.
     * @param adDisplayListener     listener for ad event callbacks.
     * @param nativeAdPlaceholderViews     [NativeAdViews] with all information for ad placeholders.
     */
    protected abstract fun renderNativeAd(
        activity: Activity,
        adDisplayListener: AdEventListener?,
        nativeAdPlaceholderViews: NativeAdViews
    )
}
