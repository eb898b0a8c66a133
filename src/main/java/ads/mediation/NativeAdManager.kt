/*
 * Declares the native ad lifecycle: a suspending load, a readiness check, showing into views keyed
 * by string, and destroy.
 */
package ads.mediation

import android.app.Activity
import android.view.View
import app.ads.AdLoadListener
import app.ads.AdStateListener

interface NativeAdManager {
    suspend fun loadNativeAdView(activity: Activity, adLoadListener: AdLoadListener)
    fun isReady(): Boolean
    fun showNativeAd(activity: Activity, adStateListener: AdStateListener, views: Map<String, View>)
    fun destroy()
}
