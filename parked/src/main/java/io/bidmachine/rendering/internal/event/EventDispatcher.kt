/*
 * Turns ad lifecycle callbacks into runs of configured event tasks. Each callback calls
 * dispatchEvent, which looks up the EventParams for its event type and either first sends a
 * permission URL through eventCallbackProcessor (handing over a BucketCallback that can resume
 * bucket processing) or goes straight to the buckets. Buckets run one after another, and each is
 * skipped unless its state groups are active. Inside a bucket, the before, main and after task
 * lists run in that order. Every task is a FailureCause whose listener completion resumes a
 * coroutine, so a step waits until the processor reports completion.
 */
package io.bidmachine.rendering.internal.event

import io.bidmachine.rendering.internal.AdShowCallback
import io.bidmachine.rendering.internal.FailureCause
import io.bidmachine.rendering.internal.groups.StateGroupController
import io.bidmachine.rendering.model.ClickData
import io.bidmachine.rendering.model.EventParams
import io.bidmachine.rendering.model.EventTaskBucketParams
import io.bidmachine.rendering.model.EventTaskParams
import io.bidmachine.rendering.model.EventType
import io.bidmachine.rendering.model.ExecutionMode
import io.bidmachine.util.SystemComponent
import io.bidmachine.util.toStringOrDefault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Holds no state of its own beyond the constructor values; every event is handled in newly
 * launched coroutines on coroutineScope.
 */
internal class EventDispatcher(
    override val sourceName: String,
    private val stateGroupController: StateGroupController,
    private val eventCallbackProcessor: EventCallbackProcessor,
    private val coroutineScope: CoroutineScope,
    private val coroutineDispatchers: AdShowCallback,
    private val eventParamsMap: Map<EventType, EventParams>?,
) : EventCallback {

    fun dispatchEvent(
        eventType: EventType,
        eventValue: Any? = null,
        callbackList: List<Any>? = null
    ) {
        // Launching on the event dispatcher lets the callback methods return at once, so they are
        // not blocked by task work.
        coroutineScope.launch(coroutineDispatchers.eventDispatcher()) {
            // A null map, or no entry for this event type, ends the event quietly with no tasks
            // run.
            val eventParams = eventParamsMap?.let { it[eventType] } ?: return@launch
            val eventTaskBucketParamsList = eventParams.eventTaskBucketParamsList
            val requestPermissionUrl = eventParams.requestPermissionUrl
            // A null or blank URL skips the permission step entirely.
            if (!requestPermissionUrl.isNullOrBlank()) {
                eventCallbackProcessor.processUrl(
                    requestPermissionUrl,
                    eventType,
                    eventValue.toStringOrDefault(),
                    eventTaskBucketParamsList,
                    BucketCallback(
                        eventType = eventType,
                        baseEventTaskBucketParamsList = eventTaskBucketParamsList,
                        callbackList = callbackList
                    )
                )
            } else {
                processBuckets(eventTaskBucketParamsList, eventType, callbackList)
            }
        }
    }

    private fun processBuckets(
        eventTaskBucketParamsList: List<EventTaskBucketParams>,
        eventType: EventType,
        callbackList: List<Any>?
    ) {
        // The state-group check runs inside the task, so it happens when the bucket's turn comes,
        // not when the list is mapped; a bucket sees the state left by the buckets before it.
        val bucketParamsTasks = eventTaskBucketParamsList.map { bucketParams ->
            FailureCause { listener: FailureCause.Listener ->
                if (stateGroupController.isActive(bucketParams.stateGroups)) {
                    processBucket(bucketParams, eventType, callbackList) {
                        listener.onComplete()
                    }
                } else {
                    listener.onComplete()
                }
            }
        }
        // The completion callback is empty, so nothing waits for the whole event to finish.
        bucketParamsTasks.runTasks(ExecutionMode.Sequence) {}
    }

    private fun processBucket(
        bucketParams: EventTaskBucketParams,
        eventType: EventType,
        callbackList: List<Any>?,
        onDone: () -> Unit
    ) {
        // The order is fixed: for example, with a main list in Parallel mode, all after tasks
        // still wait until every main task has completed.
        val tasks: List<FailureCause> = listOf(
            FailureCause { listener -> beforeTasks(bucketParams, eventType, callbackList, listener) },
            FailureCause { listener -> mainTasks(bucketParams, eventType, callbackList, listener) },
            FailureCause { listener -> afterTasks(bucketParams, eventType, callbackList, listener) },
        )
        tasks.runTasks(ExecutionMode.Sequence, onDone)
    }

    private fun beforeTasks(
        bucketParams: EventTaskBucketParams,
        eventType: EventType,
        callbackList: List<Any>?,
        listener: FailureCause.Listener
    ) {
        // Before tasks always run in parallel, whatever the bucket's own execution mode is.
        bucketParams.beforeEventTaskParamsList.runTaskList(
            ExecutionMode.Parallel,
            eventType,
            callbackList,
            onDone = { listener.onComplete() },
        )
    }

    private fun mainTasks(
        bucketParams: EventTaskBucketParams,
        eventType: EventType,
        callbackList: List<Any>?,
        listener: FailureCause.Listener
    ) {
        // Only the main list follows the bucket's configured execution mode.
        bucketParams.eventTaskParamsList.runTaskList(
            bucketParams.executionMode,
            eventType,
            callbackList,
            onDone = { listener.onComplete() },
        )
    }

    private fun afterTasks(
        bucketParams: EventTaskBucketParams,
        eventType: EventType,
        callbackList: List<Any>?,
        listener: FailureCause.Listener
    ) {
        // After tasks, like before tasks, always run in parallel.
        bucketParams.afterEventTaskParamsList.runTaskList(
            ExecutionMode.Parallel,
            eventType,
            callbackList,
            onDone = { listener.onComplete() },
        )
    }

    private fun List<EventTaskParams>.runTaskList(
        executionMode: ExecutionMode,
        eventType: EventType,
        callbackList: List<Any>?,
        onDone: () -> Unit
    ) {
        // Each task completes only when the processor calls the onDone passed to it; until then
        // its list does not finish.
        val tasks = map { eventTaskParams ->
            FailureCause { listener: FailureCause.Listener ->
                eventTaskParams.runEventTask(eventType, callbackList) {
                    listener.onComplete()
                }
            }
        }
        tasks.runTasks(executionMode, onDone)
    }

    private fun EventTaskParams.runEventTask(
        eventType: EventType,
        callbackList: List<Any>?,
        onDone: () -> Unit
    ) {
        // The processor receives the raw callback values, which were collected by the callback
        // methods below.
        eventCallbackProcessor.processEventTask(eventType, this, callbackList, onDone)
    }

    // Failures of single tasks are ignored; onDone is always invoked at the end.
    private fun List<FailureCause>.runTasks(
        executionMode: ExecutionMode,
        onDone: () -> Unit
    ) {
        // The jobs are created lazily, so nothing starts when they are mapped. In Sequence mode
        // each await starts one job and waits for it, so task two begins only after task one
        // completes. In Parallel mode awaitAll starts all of them together.
        coroutineScope.launch(coroutineDispatchers.taskDispatcher()) {
            val parallelJobs = map { task ->
                coroutineScope.async(coroutineDispatchers.taskDispatcher(), start = CoroutineStart.LAZY) {
                    awaitTask(task)
                }
            }
            when (executionMode) {
                ExecutionMode.Parallel -> try {
                    parallelJobs.awaitAll()
                } catch (ignore: Throwable) {
                }
                ExecutionMode.Sequence -> parallelJobs.forEach {
                    try {
                        it.await()
                    } catch (ignore: Throwable) {
                    }
                }
            }
            onDone()
        }
    }

    /**
     * Returns Unit once the listener fires, and null if task.run throws or the coroutine is
     * cancelled, so a failing task does not fail its async job.
     */
    private suspend fun awaitTask(task: FailureCause): Unit? {
        return try {
            suspendCancellableCoroutine<Unit> { cont ->
                task.run(object : FailureCause.Listener {
                    override fun onComplete() {
                        cont.resume(Unit)
                    }
                })
            }
        } catch (throwable: Throwable) {
            null
        }
    }

    override fun onClick(x: Int, clickData: ClickData?) {
        // The x value becomes the event value. listOfNotNull drops a missing clickData, so
        // onClick(5, null) gives the value 5 and the list [5].
        dispatchEvent(EventType.OnClick, x, listOfNotNull(x, clickData))
    }

    override fun onStart() {
        dispatchEvent(EventType.OnStart)
    }

    override fun onProgress(mediaTimeMills: Long, durationMills: Long) {
        // The media time is the event value; both the time and the duration go in the callback
        // list, in that order.
        dispatchEvent(EventType.OnProgress, mediaTimeMills, listOf(mediaTimeMills, durationMills))
    }

    override fun onFirstQuartile() {
        dispatchEvent(EventType.OnFirstQuartile)
    }

    override fun onMidpoint() {
        dispatchEvent(EventType.OnMidpoint)
    }

    override fun onThirdQuartile() {
        dispatchEvent(EventType.OnThirdQuartile)
    }

    override fun onLayoutChanged() {
        dispatchEvent(EventType.OnLayoutChanged)
    }

    override fun onMute(volume: Int?) {
        // A null volume gives a null event value and an empty callback list.
        dispatchEvent(EventType.OnMute, volume, listOfNotNull(volume))
    }

    override fun onUnMute(volume: Int?) {
        // Same handling as onMute: a null volume leaves the callback list empty.
        dispatchEvent(EventType.OnUnMute, volume, listOfNotNull(volume))
    }

    override fun onImpression() {
        dispatchEvent(EventType.OnImpression)
    }

    override fun onBillableImpression() {
        dispatchEvent(EventType.OnBillableImpression)
    }

    override fun onClickResolved(resolvedComponent: SystemComponent?, clickData: ClickData?) {
        // A null component or null clickData is left out of the callback list, so it can hold
        // zero, one or two items.
        dispatchEvent(EventType.OnClickResolved, resolvedComponent, listOfNotNull(resolvedComponent, clickData))
    }

    override fun onUseCustomClose(enabled: Boolean) {
        // The boolean is both the event value and the only item in the callback list.
        dispatchEvent(EventType.OnUseCustomClose, enabled, listOf(enabled))
    }

    override fun onSkip() {
        dispatchEvent(EventType.OnSkip)
    }

    override fun onPause() {
        dispatchEvent(EventType.OnPause)
    }

    override fun onResume() {
        dispatchEvent(EventType.OnResume)
    }

    override fun onComplete() {
        dispatchEvent(EventType.OnComplete)
    }

    override fun onClose() {
        dispatchEvent(EventType.OnClose)
    }

    override fun onNavigate(url: String, clickData: ClickData?) {
        // The URL is always the first item in the list, and clickData is added only when it is
        // non-null.
        dispatchEvent(EventType.OnNavigate, url, listOfNotNull(url, clickData))
    }

    override fun onScheduled() {
        dispatchEvent(EventType.OnScheduled)
    }

    override fun onExpand() {
        dispatchEvent(EventType.OnExpand)
    }

    override fun onCollapse() {
        dispatchEvent(EventType.OnCollapse)
    }

    /**
     * Captures the event type, the configured buckets and the callback values, so that bucket
     * processing can continue later from the permission step.
     */
    inner class BucketCallback(
        private val eventType: EventType,
        private val baseEventTaskBucketParamsList: List<EventTaskBucketParams>,
        private val callbackList: List<Any>?
    ) : (List<EventTaskBucketParams>?) -> Unit {
        /**
         * A null list falls back to the buckets configured for the event; a non-null list, even an
         * empty one, replaces them.
         */
        override fun invoke(eventTaskBucketParamsList: List<EventTaskBucketParams>?) {
            processBuckets(
                eventTaskBucketParamsList ?: baseEventTaskBucketParamsList,
                eventType,
                callbackList
            )
        }
    }
}
