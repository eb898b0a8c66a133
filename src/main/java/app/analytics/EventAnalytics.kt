/*
 * Buffers analytics events in an unbounded channel and hands each one to the registered
 * SetupListener. logEvent wraps the event in a command and sends it from a coroutine on
 * defaultScope. registerTrackers stores the listener and the external tracker list, then starts
 * the coroutine that drains the channel. Events logged before registration stay queued until then,
 * and when the listener is null each drained command is dropped.
 */
package app.analytics

import analytics.AnalyticsEvent
import analytics2.ExternalAnalyticsTracker
import analytics2.ExternalTrackerRepository
import app.identifiers.IdentifierKeys
import app.setup.SetupListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import adformat.siriusLogger

/**
 * Queues [AnalyticsEvent]s and forwards them to the registered tracker.
 *
 */
internal class EventAnalytics(
    private val legacyMapper: LegacyMapper,
    private val defaultScope: CoroutineScope,
    private val externalTrackerRepository: ExternalTrackerRepository,
) : AnalyticsTracker {

    private var tracker: SetupListener? = null
    /**
     * Assigned only in registerTrackers, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var externalTrackers: List<ExternalAnalyticsTracker>

    /**
     * With UNLIMITED capacity send never suspends, so commands pile up without bound while no
     * collector runs.
     */
    private val eventFlow = Channel<Command>(Channel.UNLIMITED)

    private sealed class Command {
        class ImmediateEventCommand(val event: AnalyticsEvent) : Command()
        class DeferredEventCommand : Command() {
            lateinit var event: AnalyticsEvent
                private set
        }
    }

    private inner class EventCollector : FlowCollector<Command> {
        override suspend fun emit(value: Command) {
            handleCommand(value)
        }

        /**
         * When tracker is null, run is skipped and the command is consumed without effect.
         */
        private suspend fun handleCommand(command: Command) = tracker?.run {
            when (command) {
                is Command.ImmediateEventCommand -> {
                    addListener(command.event)
                }

                is Command.DeferredEventCommand -> {
                    removeListener(command.event)
                }
            }
        }
    }

    private fun collectEventFlow() {
        defaultScope.launch {
            eventFlow
                .receiveAsFlow()
                .collect(EventCollector())
        }
    }

    override fun logEvent(event: AnalyticsEvent) {
        defaultScope.launch {
            eventFlow.send(Command.ImmediateEventCommand(event))
        }
    }

    private fun externalTrackerName(
        externalTracker: ExternalAnalyticsTracker,
    ): CharSequence = externalTracker.javaClass.simpleName

    override fun registerTrackers(
        tracker: SetupListener?,
        externalTrackerList: List<ExternalAnalyticsTracker>,
    ) {
        siriusLogger.infoWithMarker(
            marker = IdentifierKeys.analytics,
            msg = "Registered event trackers: ${tracker?.javaClass?.simpleName}",
        )

        siriusLogger.infoWithMarker(
            marker = IdentifierKeys.analytics,
            msg = "Registered external event trackers: ${
                externalTrackerList.joinToString(
                    transform = ::externalTrackerName,
                )
            }",
        )

        this.tracker = tracker
        externalTrackers = externalTrackerList
        // Each further call launches another collector on the same channel, and each command
        // reaches only one collector.
        collectEventFlow()
    }
}
