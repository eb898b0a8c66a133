/*
 * Adds activity-based loading, which suspends, and showing with state callbacks to the
 * InterstitialAd API.
 */
package ads.mediation

import android.app.Activity
import app.ads.AdLoadListener
import app.ads.AdStateListener
import com.elvelin.sirius.api.InterstitialAd

interface InterstitialAdWrapper : InterstitialAd {
    suspend fun loadInterstitialAd(activity: Activity, adLoadListener: AdLoadListener)

    fun showInterstitialAd(activity: Activity, adStateListener: AdStateListener)
}
