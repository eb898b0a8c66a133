/*
 * Contract for showing a splash ad on an activity and for setting an optional lifecycle listener
 * for results.
 */
package splash

import ad.display.AdLifecycleListener
import android.app.Activity
import app.ads.AdStateListener

interface SplashAdDisplay {
    fun show2(
        activity: Activity,
        adsShowCallback: AdStateListener
    )

    fun setResultCallback(adLifecycleListener: AdLifecycleListener?)
}
