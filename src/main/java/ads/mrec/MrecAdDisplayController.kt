/*
 * Contract for showing an MREC ad in a host banner container and for receiving lifecycle results.
 */
package ads.mrec

import android.app.Activity
import ad.display.AdLifecycleListener
import app.ads.AdStateListener
import ui.banner.BannerAdContainer

interface MrecAdDisplayController {
    fun show(
        activity: Activity,
        hostView: BannerAdContainer,
        displayListener: AdStateListener?
    )

    fun setResultCallback(callback: AdLifecycleListener?)
}
