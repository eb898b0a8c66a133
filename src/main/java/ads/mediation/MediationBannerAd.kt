/*
 * Extends BannerAd with a suspending load, a call that shows the ad inside a BannerAdContainer,
 * and a hide call.
 */
package ads.mediation

import android.app.Activity
import app.ads.AdLoadListener
import app.ads.AdStateListener
import com.elvelin.sirius.api.BannerAd
import ui.banner.BannerAdContainer

interface MediationBannerAd: BannerAd {
    suspend fun loadBannerAd(activity: Activity, adLoadListener: AdLoadListener)

    fun showBannerAd(container: BannerAdContainer, activity: Activity, adStateListener: AdStateListener)

    fun hide()
}
