/*
 * Keeps callbacks per Event and delivers posted data to them on coroutines of the supplied scope.
 * register and unregister block the caller with runBlocking while holding one Mutex, which also
 * guards the snapshot each post takes of an event's subscribers. A post launches a coroutine that
 * starts one async delivery per subscriber, records those jobs in pendingJobs until they finish,
 * awaits them and then runs its callback. syncEventProcessing waits on the recorded jobs of
 * several events, and releaseResources drops every subscriber and cancels every recorded job.
 */
package p.haeg.w

import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventBus(private val coroutineScope: CoroutineScope) {

    private val subscribersMutex = Mutex()
    /**
     * Sets come from ConcurrentHashMap.newKeySet, so an equal callback value registered twice for
     * one event is stored and delivered once.
     */
    private val subscribers = ConcurrentHashMap<Event, MutableSet<(Any?) -> Unit>>()
    /**
     * Entries are removed by RemoveOnCompletion as each job finishes, but the per-event list
     * itself stays in the map.
     */
    private val pendingJobs = ConcurrentHashMap<Event, MutableList<Job>>()

    fun <T> unregister(event: Event, callback: ((T) -> Unit)?) {
        // A null callback is ignored, so a Subscription without one can still be passed through.
        if (callback == null) return
        runBlocking {
            subscribersMutex.withLock {
                @Suppress("UNCHECKED_CAST")
                subscribers[event]?.remove(callback as (Any?) -> Unit)
            }
        }
    }

    fun unregister(subscription: Subscription<*>?) {
        if (subscription != null) {
            unregister(subscription.event, subscription.callback)
            subscription.cancel()
        }
    }

    fun releaseResources() {
        runBlocking {
            subscribersMutex.withLock {
                // Any failure from clearing or cancelling is swallowed, so releaseResources does
                // not throw from here.
                runCatching {
                    clearAll()
                    cancelAll()
                }
            }
        }
    }

    fun register(subscription: Subscription<*>?) {
        if (subscription != null) {
            subscription.callback?.let { callback ->
                register(subscription.event, callback)
            }
        }
    }

    fun <T> register(event: Event, callback: (T) -> Unit) {
        runBlocking {
            subscribersMutex.withLock {
                // Only a non-null result from Guard.call is stored; otherwise the registration is
                // dropped without notice.
                val safeCallback = Guard.call(SubscriberProvider(callback))
                if (safeCallback != null) {
                    subscribers.getOrPut(event) { ConcurrentHashMap.newKeySet() }
                        .add(safeCallback)
                }
            }
        }
    }

    fun cancelAll() {
        // Takes no lock itself; releaseResources calls it under the Mutex.
        pendingJobs.values.forEach { jobList ->
            jobList.forEach { it.cancel() }
            jobList.clear()
        }
        pendingJobs.clear()
    }

    fun clearAll() {
        subscribers.values.forEach { it.clear() }
        subscribers.clear()
    }

    fun post(event: Event, data: Any?) {
        postWithCallback(event, data, NoOpCallback)
    }

    fun postWithCallback(event: Event, data: Any?, callback: () -> Unit) {
        coroutineScope.launch {
            ensureActive()
            postInternal(this, event, data, callback)
        }
    }

    // Delivers the data to every subscriber asynchronously and invokes the callback once all deliveries are done.
    private suspend fun postInternal(scope: CoroutineScope, event: Event, data: Any?, callback: () -> Unit) {
        val jobs = LinkedList<Deferred<Unit>>()
        subscribersMutex.withLock {
            val subscribersCopy = subscribers[event]
            // With no subscribers, the callback runs at once, still inside the lock, and nothing
            // is tracked.
            if (subscribersCopy.isNullOrEmpty()) {
                callback()
                return
            } else {
                // The copy keeps the loop on a fixed list even if register or unregister change
                // the set meanwhile.
                val localSubs = subscribersCopy.toList()
                localSubs.forEach { subscriber ->
                    createAsyncAndAddSafelyInList(scope, subscriber, data, jobs)
                }
            }
            // Jobs are recorded before the lock is released, so a syncEventProcessing that takes
            // the lock later sees them.
            trackJobs(event, jobs)
        }
        if (jobs.isNotEmpty()) {
            // Awaiting happens outside the lock, so slow subscribers don't hold up register or
            // other posts; with two subscribers, the callback runs only after both Deferreds
            // complete.
            jobs.awaitAll()
        }
        callback()
    }

    fun registerAll(data: List<Subscription<*>>) {
        data.forEach { subscriber ->
            subscriber.callback?.let {
                register(subscriber.event, it)
            }
        }
    }

    fun unregisterAll(data: List<Subscription<*>>) {
        data.forEach { subscriber ->
            unregister(subscriber.event, subscriber.callback)
            subscriber.cancel()
        }
    }

    private fun createAsyncAndAddSafelyInList(
        scope: CoroutineScope,
        subscriber: (Any?) -> Unit,
        data: Any?,
        list: MutableList<Deferred<Unit>>
    ) {
        runCatching {
            list.add(
                scope.async {
                    ensureActive()
                    deliverSafely(subscriber, data)
                }
            )
        }.onFailure { error ->
            if (error is CancellationException) {
                // Rethrowing cancellation stops a cancelled post; other failures are reported and
                // that subscriber is skipped.
                throw error
            } else {
                ExceptionHandler.report(error)
            }
        }
    }

    private class RemoveOnCompletion(
        private val jobs: MutableList<Job>,
        private val job: Deferred<Unit>
    ) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            // job.job is the Deferred's own Job, the same object trackJobs added, so the removal
            // finds it.
            jobs.remove(job.job)
        }
    }

    private object NoOpCallback : () -> Unit {
        override fun invoke() {}
    }

    private class SubscriberProvider(
        private val callback: Any?
    ) : () -> (Any?) -> Unit {
        override fun invoke(): (Any?) -> Unit {
            @Suppress("UNCHECKED_CAST")
            return callback as (Any?) -> Unit
        }
    }

    // Keeps the running deliveries per event until they complete, so they can be awaited or cancelled.
    private fun trackJobs(event: Event, list: List<Deferred<Unit>>) {
        val eventList = pendingJobs.getOrPut(event) { Collections.synchronizedList(LinkedList()) }
        list.forEach { deferred ->
            eventList.add(deferred.job)
            // The handler fires on success, failure or cancellation, and at once if the job
            // already finished.
            deferred.invokeOnCompletion(RemoveOnCompletion(eventList, deferred))
        }
    }

    private fun deliverSafely(subscriber: (Any?) -> Unit, data: Any?) {
        runCatching {
            // Failures other than cancellation are reported here, so they reach neither awaitAll
            // nor other subscribers.
            subscriber(data)
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            } else {
                ExceptionHandler.report(error)
            }
        }
    }

    // Waits for the pending deliveries of the given events before invoking the callback.
    internal fun syncEventProcessing(events: Array<Event>, callback: () -> Unit) {
        // An empty array runs the callback synchronously on the caller's thread; otherwise it runs
        // in the launched coroutine.
        if (events.isEmpty()) {
            callback()
            return
        }
        coroutineScope.launch {
            ensureActive()
            val allJobs = LinkedList<Job>()
            subscribersMutex.withLock {
                events.forEach { event ->
                    pendingJobs[event]?.let { jobList ->
                        allJobs.addAll(jobList)
                    }
                }
            }
            if (allJobs.isEmpty()) {
                callback()
            } else {
                ensureActive()
                // joinAll does not throw for failed or cancelled jobs, so the callback still runs
                // once all are finished.
                allJobs.joinAll()
                callback()
            }
        }
    }

    internal fun unregisterEvent(event:Event){
        runBlocking {
            subscribersMutex.withLock {
                // The set is emptied but left in the map, so later register calls add to the same
                // set.
                subscribers[event]?.clear()
            }
        }
    }
}
