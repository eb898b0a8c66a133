/*
 * Hands out one shared RunningState per AdUnit2, creating a RunningFlag on first request;
 * synchronization stops concurrent first requests building two.
 */
package ads.registry

import ads.mediation.AdUnit2
import app.display.RunningFlag
import app.display.RunningState
import java.util.concurrent.ConcurrentHashMap

object AdControllerCache {

    private val controllers = ConcurrentHashMap<AdUnit2, RunningState>()

    @Synchronized
    fun getController(adUnit: AdUnit2): RunningState {
        return controllers.getOrPut(adUnit) { RunningFlag() }
    }
}
