/*
 * Base for ad selectors: it holds the selection start time, an optional telemetry notifier and
 * storage, and turns the configured timeout from seconds into milliseconds. checkStopConditions
 * tests every stop condition against the selection context, logs each one that is met, and puts
 * enabled conditions before disabled ones. When at least one condition is met, it emits one
 * "int-selector-stopped" lifecycle event. collectUniqueAdUnits gives subclasses the RTB configs of
 * their adapters with one entry per network.
 */
package ad.selection

import ad.adapter.AdAdapter
import adformat.getSiriusLogger
import adformat.toLogMarker
import ads.mediation.CreativeApi
import ads.selection.SelectionContext
import app.ads.storage.AdStorageController
import app.ads2.AppService
import app.loadpolicy.Condition2
import app.rtb.RtbInfoProvider
import com.elvelin.inventory.navidad.core.common.StopCondition
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import java.util.concurrent.TimeUnit

internal abstract class AbstractAdSelector(
    private val taskExecutor: TaskExecutor?,
    selectorTimeoutSecs: Int
) : AdSelectionStrategy {

    protected var startTime: Long = 0L
    protected var notifier: AppService? = null
    var storage: AdStorageController? = null

    /**
     * Milliseconds derived from the constructor seconds, e.g. 30 becomes 30000.
     */
    override val timeout = TimeUnit.SECONDS.toMillis(selectorTimeoutSecs.toLong())
    override val name2: String
        get() = selectorType.systemName
    /**
     * Null while startTime is still 0 or negative, so callers can tell "not started" apart from a
     * zero elapsed time.
     */
    protected val elapsedMillis: Long?
        get() = startTime.takeIf { it > 0 }?.let { System.currentTimeMillis() - it }

    open fun checkStopConditions(
        selectionContext: SelectionContext,
        stopConditions: List<Condition2>
    ): List<Condition2> {
        // The sequence is lazy: filter and onEach run only when partition consumes it below, so
        // each met condition is logged exactly once.
        val foundStopConditions = stopConditions.asSequence().filter { stopCondition ->
            isStopConditionMet(selectionContext, stopCondition)
        }.onEach { stopCondition ->
            onStopConditionMet(selectionContext, stopCondition)
        }
        // Enabled conditions come first in the result, so the first() taken in notifyStopped names
        // an enabled condition whenever one was met.
        val (activeStopCondition, inactiveStopCondition) =
            foundStopConditions.partition { it.isEnabled() }
        // When nothing is met, no telemetry is sent and the caller gets an empty list.
        if (activeStopCondition.isEmpty() && inactiveStopCondition.isEmpty()) {
            getSiriusLogger().debug("No stop condition met")
            return emptyList()
        }

        val allStopConditions = activeStopCondition + inactiveStopCondition
        notifyStopped(selectionContext, allStopConditions)
        return allStopConditions
    }

    private fun isStopConditionMet(
        selectionContext: SelectionContext,
        condition: Condition2
    ): Boolean = condition.isSatisfied(selectionContext)

    private fun onStopConditionMet(
        selectionContext: SelectionContext,
        condition: Condition2
    ) {
        logStopCondition(selectionContext, condition.name)
    }

    private fun logStopCondition(
        selectionContext: SelectionContext,
        stopCondition: StopCondition
    ) {
        getSiriusLogger().debugWithMarker(
            selectionContext.selectorControllerContext.adUnit.adType.toLogMarker(),
            "Stop condition: $stopCondition"
        )
    }

    private fun notifyStopped(
        selectionContext: SelectionContext,
        allStopConditions: List<Condition2>
    ) {
        // Nothing is emitted unless notifier was set and it exposes a lifecycleTelemetry. first()
        // cannot throw because checkStopConditions only calls this with a non-empty list.
        val telemetryService = notifier
        if (telemetryService != null) {
            telemetryService.lifecycleTelemetry?.emit(
                createLifecycleEvent(
                    eventId = "int-selector-stopped",
                    adUnit = selectionContext.selectorControllerContext.adUnit,
                    adSelectionId = selectionContext.selectionId,
                    adSelectorId = selectorType.systemName,
                    stopCondition = allStopConditions.first().name.conditionId
                )
            )
        }
    }

    /**
     * Adapters that are not RtbInfoProvider, or that return a null config, are dropped. distinctBy
     * keeps the first config per networkId, so networkIds A, B, A give A, B.
     */
    fun collectUniqueAdUnits(adAdapters: List<AdAdapter>): List<CreativeApi> =
        adAdapters.mapNotNull { (it as? RtbInfoProvider)?.getRtbConfig() }.distinctBy { it.networkId }
}
