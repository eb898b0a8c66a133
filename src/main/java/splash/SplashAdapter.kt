/*
 * Ad adapter that shows a splash ad on an activity and reports events to a listener.
 */
package splash

import ad.adapter.AdAdapter
import ad.adapter.AdEventListener
import android.app.Activity

interface SplashAdapter: AdAdapter {
    fun show(
        activity: Activity,
        adEventListener: AdEventListener,
    )
}
