/*
 * Delivers init and failure events in background coroutines, keeping at most one job per event
 * kind. Each enqueue call starts deliver under the instance lock. Deliver loops through waiting
 * for connectivity, resolving the endpoint and sending, then sleeping the next retry delay on
 * failure. A missing endpoint counts as a failed attempt. Jobs stay set after deliver ends, so
 * repeat enqueues are ignored until reset.
 */
package telemetry.delivery

import app.consent.ConsentState

import app.telemetry2.internalTelemetry

import connectivity.ConnectivityObserver
import connectivity.awaitOnline

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

import telemetry.TelemetrySender

import telemetryconfig.EndpointProvider

/**
 * Single-slot-per-endpoint retry queue with auto-retry.
 * Drops events only when both send and all retries fail.
 */
class TelemetryDeliveryQueueImpl(
    private val scope: CoroutineScope,
    private val sender: TelemetrySender,
    private val baseUrlResolver: EndpointProvider,
    private val privacyService: ConsentState,
    private val connectivityObserver: ConnectivityObserver,
) : TelemetryDeliveryQueue {

    /**
     * Set on enqueue and cleared only by reset, even after delivery finishes.
     */
    private var initJob: Job? = null
    private var failureJob: Job? = null

    override fun enqueueInit(jweBody: String, unencryptedBody: String) {
        synchronized(this) {
            if (initJob != null) return
            log("enqueued ${TelemetryEvent.INIT.path}")
            initJob = scope.launch { deliver(TelemetryEvent.INIT, jweBody, unencryptedBody) }
        }
    }

    override fun enqueueFailure(jweBody: String, unencryptedBody: String) {
        synchronized(this) {
            if (failureJob != null) return
            log("enqueued ${TelemetryEvent.FAILURE.path}")
            failureJob = scope.launch { deliver(TelemetryEvent.FAILURE, jweBody, unencryptedBody) }
        }
    }

    override fun reset() {
        synchronized(this) {
            if (initJob != null || failureJob != null) {
                log("reset, cancelling in-flight retries")
            }
            // Cancelling stops a waiting or sleeping deliver, and clearing the fields lets the
            // next enqueue start a new job.
            initJob?.cancel()
            initJob = null
            failureJob?.cancel()
            failureJob = null
        }
    }

    private suspend fun deliver(event: TelemetryEvent, jweBody: String, unencryptedBody: String) {
        // Runs one initial attempt plus one per delay; with four delays that is attempts 0 through
        // 4, or five sends in total.
        for (attempt in 0..retryDelays.size) {
            if (!connectivityObserver.isConnected()) {
                log("${event.name} retry paused, waiting for network")
            }
            // The check above only logs, and this call is what suspends until the device is
            // online.
            connectivityObserver.awaitOnline()
            val baseUrl = baseUrlResolver.getEndpoint()
            val url = baseUrl?.let {
                UrlBuilder.buildUrl(it, event.path, privacyService.childDirected)
            }
            if (url != null && sender.send(url, jweBody, unencryptedBody)) {
                log("${event.name} event sent successfully ($url)")
                return
            }
            // On the last attempt no delay is left, so the event is dropped.
            if (attempt >= retryDelays.size) {
                log("${event.name} retries exhausted after ${retryDelays.size} retries, dropping event")
                return
            }
            // Attempt 0 waits 10s and attempt 3 waits 60s, for up to 120s of waiting in total.
            val delay = retryDelays[attempt]
            log("${event.name} send failed, scheduling retry ${attempt + 1}/${retryDelays.size} in ${delay.inWholeSeconds}s")
            kotlinx.coroutines.delay(delay)
        }
    }

    private fun log(message: String) {
        Timber.internalTelemetry().log("[TelemetryDeliveryQueue] $message")
    }

    private companion object {
        val retryDelays = arrayOf(
            10.seconds,
            20.seconds,
            30.seconds,
            60.seconds,
        )
    }
}
