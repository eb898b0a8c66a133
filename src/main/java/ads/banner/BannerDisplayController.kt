/*
 * Defines the controls for showing a banner in a host container, finishing or hiding its ad,
 * toggling auto-load and receiving lifecycle results.
 */
package ads.banner

import android.app.Activity
import ad.display.AdLifecycleListener
import app.ads.AdStateListener
import ui.banner.BannerAdContainer

interface BannerDisplayController {
    fun show(
        hostView: BannerAdContainer,
        activity: Activity,
        listener: AdStateListener?
    )

    fun completeCurrentAd()
    fun hide()
    fun setAutoLoadEnabled(enabled: Boolean)
    fun setResultCallback(listener: AdLifecycleListener?)
}
