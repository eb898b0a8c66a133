/*
 * Contract for an ad loader that also receives ad lifecycle events: it takes a listener, an
 * activity and custom parameters, and loads through a suspending call.
 */
package ad.selection

import android.app.Activity
import app.ads.AdLoadListener
import ad.display.AdLifecycleListener
import ads.cache2.BestAdListener

interface AdLoader : AdLifecycleListener {
    fun setListener(listener: BestAdListener?)
    suspend fun loadAd(activity: Activity, loadCallback: AdLoadListener)
    fun setActivity(activity: Activity)
    fun setCustomParameters(params: Map<String, Any?>?)
}
