/*
 * Declares a suspending load and a show call for a native ad, plus its icon data, which may be
 * null.
 */
package ads.mediation

import android.app.Activity
import app.ads.AdLoadListener
import app.ads.AdStateListener
import com.elvelin.inventory.api.core.AdIconData

interface NativeAdWrapper {

    suspend fun loadNativeAd(activity: Activity, adLoadListener: AdLoadListener)
    fun showNativeAd(activity: Activity, adStateListener: AdStateListener)

    fun getAdIcons(): List<AdIconData>?
}
