/*
 * Declares how an app-open ad is loaded inside a coroutine and then shown on an activity.
 */
package ads.mediation

import android.app.Activity
import app.ads.AdLoadListener
import app.ads.AdStateListener

interface AppOpenAdWrapper {
    suspend fun loadAppOpenAd(activity: Activity, adLoadListener: AdLoadListener)
    fun showAppOpenAd(activity: Activity, adStateListener: AdStateListener)
}
