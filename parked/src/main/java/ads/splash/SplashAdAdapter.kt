/*
 * An ad adapter that can show a splash ad on an activity while reporting to a listener.
 */
package ads.splash

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.adapter.AdAdapter
import ads.adapter.AdapterEventListener

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface SplashAdAdapter : AdAdapter {

    fun show(
        activity: Activity,
        callback: AdapterEventListener,
    )
}
