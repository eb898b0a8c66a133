/*
 * Declares a banner adapter that builds its view and container size and reports its display
 * duration and cache lifetime in milliseconds.
 */
package ads.banner

import android.app.Activity
import android.view.View
import ad.adapter.AdAdapter
import ad.adapter.AdEventListener
import ads.mediation.AdSize

interface BannerAdAdapter : AdAdapter {
    val displayDurationMillis: Long
    fun createView(adAdapterShowCallback: AdEventListener?): View?
    fun createContainer(activity: Activity): AdSize

    val cacheLifetimeMillis: Long
}
