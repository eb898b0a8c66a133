/*
 * Supplies one ObstructionSource per activity through an activity-scoped cache, building it on
 * demand from the app-wide component and the activity component factory.
 */
package app.display

import android.app.Activity
import androidx.annotation.RestrictTo
import app.component.ActivityComponentFactory
import app.component.AppComponent
import felis.support.ActivityScopedCache

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object DisplayObstructionsFactory {

    private val cache = ActivityScopedCache<ObstructionSource>()

    fun getDisplayObstructions(activity: Activity): ObstructionSource {
        return cache.getOrCreate(activity) {
            createDisplayObstructions(activity)
        }
    }

    private fun createDisplayObstructions(activity: Activity): ObstructionSource {
        // Each build combines the app-wide component with this specific activity.
        return ActivityComponentFactory.get().create(AppComponent.get(), activity).build()
    }
}
