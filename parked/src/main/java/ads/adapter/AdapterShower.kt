/*
 * Declares an ad adapter that can show its ad in an Activity and report events to a listener.
 */
package ads.adapter

import android.app.Activity
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) interface AdapterShower : AdAdapter {
  fun show(activity: Activity, listener: AdapterEventListener)
}
