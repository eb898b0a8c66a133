/*
 * Exposes an ObstructionSource for one activity; Factory builds it from the app-wide AppComponent
 * and that activity.
 */
package app.component

import android.app.Activity
import app.core.AppComponent
import app.display.ObstructionSource

interface ActivityComponent {
    val component: ObstructionSource
    fun interface Factory {
        fun create(appComponent: AppComponent, activity: Activity): ActivityComponent
    }
}
