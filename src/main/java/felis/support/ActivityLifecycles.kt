/*
 * Runs a callback once a given activity is destroyed. A host that is a LifecycleOwner gets a
 * DestroyObserver on its lifecycle. Any other host falls back to an application-wide callback that
 * sees every activity's destruction but reacts only to the host.
 */
package felis.support

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.annotation.RestrictTo
import androidx.lifecycle.LifecycleOwner

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun runOnDestroy(host: Activity, delegate: () -> Unit) {
    var owner: LifecycleOwner? = null
    if (host is LifecycleOwner) {
        owner = host as LifecycleOwner
    }
    if (owner != null) {
        owner.lifecycle.addObserver(
            DestroyObserver(
                delegate
            )
        )
        // Returning here keeps the application fallback from firing the delegate a second time.
        return
    }
    val application: Application = host.getApplication()
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit

        override fun onActivityDestroyed(activity: Activity) {
            if (activity != host) {
                return
            }
            // Unregistering before the delegate runs means it fires once and the application stops
            // referencing this callback.
            application.unregisterActivityLifecycleCallbacks(this)
            delegate()
        }

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit
    })
}
