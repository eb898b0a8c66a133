package nativead

import android.app.Activity
import ad.adapter.AdAdapter
import ad.adapter.AdEventListener
import adapters.NativeAdViews

/**
 * Adds native-specific readiness, display into placeholder views, and close notification to
 * AdAdapter.
 */
interface NativeAdAdapter : AdAdapter {
    fun isReady(): Boolean
    fun show(activity: Activity, adDisplayListener: AdEventListener?, nativeAdPlaceholderViews: NativeAdViews)

    /**
     * Notifies the adapter that the ad was closed.
     */
    fun close()
}
