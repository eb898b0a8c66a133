/*
 * Extends MrecAd with a suspending load and a show call that places the ad in a BannerAdContainer.
 */
package ads.mediation

import android.app.Activity
import app.ads.AdLoadListener
import app.ads.AdStateListener
import com.elvelin.sirius.api.MrecAd
import ui.banner.BannerAdContainer

interface MrecAdWrapper : MrecAd {
    suspend fun loadMrecAd(activity: Activity, adLoadListener: AdLoadListener)

    fun showMrecAd(container: BannerAdContainer, activity: Activity, adStateListener: AdStateListener)
}
