/*
 * Declares what a runtime graph supplies: context, config service, scheduler and analytics
 * provider, plus a hook to attach an O7AdsNavidad instance; NavidadRuntime reads the first three.
 */
package runtime.graph

import android.content.Context
import androidx.annotation.RestrictTo
import app.async.SuspendProvider
import app.config.ConfigService
import app.config.work.ConfigScheduler
import com.elvelin.inventory.navidad.O7AdsNavidad

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface RuntimeGraph {
    val applicationContext: Context
    val mediation: ConfigService
    val adEngine: ConfigScheduler
    val analytics: SuspendProvider
    fun attachAds(ads: O7AdsNavidad)
}
