/*
 * Delivers events to per-event subscriber callbacks asynchronously on the given coroutine scope.
 * post launches a coroutine that starts one async child per subscriber and records each child in
 * the jobs map. It then waits for all children and runs the completion callback. dispatchSync
 * waits for whatever deliveries are tracked for the given events before running its callback. One
 * ReentrantLock guards changes to both maps, and clearAll drops every subscriber and cancels every
 * tracked delivery.
 */
package p.haeg.ads

import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class EventBus(private val coroutineScope: CoroutineScope) {

    private val lock = ReentrantLock()
    /**
     * Each event maps to a concurrent key set, so subscribing an equal function twice leaves one
     * entry.
     */
    private val subscribers = ConcurrentHashMap<AdEvent2, MutableSet<(Any?) -> Unit>>()
    private val jobs = ConcurrentHashMap<AdEvent2, MutableList<Job>>()

    fun <T> subscribe(event: AdEvent2, callback: (T) -> Unit) {
        lock.withLock {
            // CallbackAdapter casts the typed callback to (Any?) -> Unit so that callbacks of any
            // type share one set. A null result from SafeExecutor means nothing is stored.
            val adapted = SafeExecutor.execute(CallbackAdapter(callback))
            if (adapted != null) {
                subscribers.getOrPut(event) { ConcurrentHashMap.newKeySet() }.add(adapted)
            }
        }
    }

    fun <T> unsubscribe(event: AdEvent2, callback: ((T) -> Unit)?) {
        // A null callback is ignored and the lock is not taken.
        if (callback == null) return
        lock.withLock {
            @Suppress("UNCHECKED_CAST")
            subscribers[event]?.remove(callback as (Any?) -> Unit)
        }
    }

    fun clearAll() {
        SafeExecutor.execute {
            lock.withLock {
                clearAllSubscribers()
                cancelAllJobs()
            }
        }
    }

    fun subscribeData(data: EventData<*>?) {
        if (data == null) return
        // Entries without a callback are skipped rather than subscribed.
        val callback = data.callback ?: return
        subscribe(
            event = data.event,
            callback = callback
        )
    }

    fun unsubscribeData(data: EventData<*>?) {
        if (data == null) return
        unsubscribe(data.event, data.callback)
        data.clear()
    }

    fun subscribeAll(data: List<EventData<*>>) {
        data.forEach { subscribeData(it) }
    }

    fun unsubscribeAll(data: List<EventData<*>>) {
        data.forEach { unsubscribeData(it) }
    }

    fun clearSubscribers(event: AdEvent2) {
        lock.withLock {
            subscribers[event]?.clear()
        }
    }

    fun post(event: AdEvent2, data: Any?) = postWithCallback(event, data, NoOpAction)

    fun postWithCallback(event: AdEvent2, data: Any?, callback: () -> Unit) {
        coroutineScope.launch {
            // If the scope was cancelled before delivery starts, this throws and the callback
            // never runs.
            ensureActive()
            postInternal(this, event, data, callback)
        }
    }

    fun dispatchSync(events: Array<AdEvent2>, callback: () -> Unit) {
        // With no events, the callback runs at once on the caller's thread instead of in a
        // coroutine.
        if (events.isEmpty()) {
            callback.invoke()
            return
        }

        coroutineScope.launch {
            ensureActive()
            val wait = mutableListOf<Job>()
            // Only jobs tracked at this moment are copied, so deliveries posted after the snapshot
            // are not waited for.
            lock.withLock {
                events.forEach { event ->
                    jobs[event]?.let { list ->
                        wait.addAll(list)
                    }
                }
            }
            ensureActive()
            if (wait.isEmpty()) {
                callback.invoke()
            } else {
                wait.joinAll()
                callback.invoke()
            }
        }
    }

    private suspend fun postInternal(
        coroutineScope: CoroutineScope,
        event: AdEvent2,
        data: Any?,
        callback: () -> Unit
    ) {
        val deferredList = LinkedList<Deferred<Unit>>()

        lock.withLock {
            val subs = subscribers[event]
            // With no subscribers, the callback runs straight away while the lock is still held.
            if (subs.isNullOrEmpty()) {
                coroutineScope.ensureActive()
                callback()
                return
            }
            // Iterating a copy keeps subscribe or unsubscribe calls made meanwhile from affecting
            // this delivery.
            subs.toList().forEach { subscriber ->
                addAsyncInvocation(coroutineScope, subscriber, data, deferredList)
            }
            // Jobs are registered under the same lock that dispatchSync reads with, so a later
            // dispatchSync sees them.
            trackJobs(event, deferredList)
        }

        coroutineScope.ensureActive()
        if (deferredList.isEmpty()) {
            callback()
        } else {
            // If clearAll cancelled a delivery, awaitAll throws CancellationException and the
            // callback is skipped.
            deferredList.awaitAll()
            coroutineScope.ensureActive()
            callback()
        }
    }

    private fun addAsyncInvocation(
        coroutineScope: CoroutineScope,
        subscriber: (Any?) -> Unit,
        data: Any?,
        deferredList: MutableList<Deferred<Unit>>
    ) {
        try {
            val deferred = coroutineScope.async {
                ensureActive()
                invokeSafely(subscriber, data)
            }
            deferredList += deferred
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so it reaches the posting coroutine; any other failure
            // while starting the child is logged and that subscriber is skipped.
            if (throwable is CancellationException) throw throwable
            ErrorLogger.log(throwable)
        }
    }

    // Keeps running deliveries per event so dispatchSync can wait for them; each removes itself when done.
    private fun trackJobs(event: AdEvent2, deferredList: List<Deferred<Unit>>) {
        val jobList = jobs.getOrPut(event) { Collections.synchronizedList(LinkedList()) }
        deferredList.forEach { deferred ->
            jobList += deferred
            deferred.invokeOnCompletion(CompletionRemover(jobList, deferred))
        }
    }

    private fun invokeSafely(subscriber: (Any?) -> Unit, data: Any?) {
        try {
            subscriber.invoke(data)
        } catch (throwable: Throwable) {
            // Subscriber exceptions are logged instead of failing the async child, so sibling
            // deliveries and awaitAll still complete normally.
            if (throwable is CancellationException) throw throwable
            ErrorLogger.log(throwable)
        }
    }

    private fun clearAllSubscribers() {
        subscribers.values.forEach { it.clear() }
        subscribers.clear()
    }

    private fun cancelAllJobs() {
        // Cancelling a tracked delivery also triggers its CompletionRemover, and the list is
        // cleared in any case.
        jobs.forEach { (_, jobList) ->
            jobList.forEach { job -> job.cancel() }
            jobList.clear()
        }
        jobs.clear()
    }
}
