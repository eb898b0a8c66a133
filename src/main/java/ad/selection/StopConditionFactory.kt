/*
 * Turns a selector config's backend stop-condition ids into Condition2 objects. ForceStart is
 * always appended, using the app foreground state.
 */
package ad.selection

import app.loadpolicy.Condition2
import app.loadpolicy.FiniteIteration
import app.loadpolicy.ForceStart
import app.loadpolicy.NoConfig
import app.loadpolicy.StorageFull
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.StopCondition
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

class StopConditionFactory(private val appLifecycleProvider: ForegroundState) {
    /**
     * UNKNOWN throws UnsupportedOperationException, so any configured id that
     * fromBeStopConditionId maps to UNKNOWN aborts the whole list.
     */
    fun createStopCondition(
        stopConditions: StopCondition,
        config: NavidAdConfig.AdSelectorConfig
    ): Condition2 = when (stopConditions) {
        StopCondition.FORCE -> ForceStart(appLifecycleProvider)
        // The iteration limit comes from the same selector config.
        StopCondition.FINITE_ITERATION -> FiniteIteration(config.maxIteration)
        StopCondition.STORAGE_FULL -> StorageFull()
        StopCondition.NO_CONFIG -> NoConfig()
        StopCondition.UNKNOWN -> throw UnsupportedOperationException()
    }

    fun createStopConditions(config: NavidAdConfig.AdSelectorConfig): MutableList<Condition2> {
        val stopConditions = config.stopConditions.map {
            createStopCondition(StopCondition.fromBeStopConditionId(it), config)
        }.toMutableList()
        // FORCE is appended even if the config already lists it, so duplicates are possible.
        stopConditions += createStopCondition(StopCondition.FORCE, config)
        // A size of 1 means the config listed nothing, so [] becomes [ForceStart, NoConfig], while
        // one configured id X gives [X, ForceStart].
        if (stopConditions.size == 1) {
            stopConditions += createStopCondition(StopCondition.NO_CONFIG, config)
        }
        return stopConditions
    }
}
