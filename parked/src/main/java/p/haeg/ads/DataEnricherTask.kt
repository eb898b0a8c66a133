package p.haeg.ads

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * All results for a single DataEnricherTask instance are stored in a shared map, so any enrichment result can be reused by
 * any [AdData] object processed by this DataEnricherTask instance.
 *
 * @property coroutineDispatcher The dispatcher that enrichment coroutines run on.
 */
abstract class DataEnricherTask(
    private val coroutineDispatcher: CoroutineDispatcher,
) {
    /**
     * Requests that arrive while enrichment is running wait here and are flushed once when the job
     * completes.
     */
    private val pendingRequests = CopyOnWriteArrayList<EnrichmentRequest>()
    private val enrichmentResults = ConcurrentHashMap<EnrichmentKey, Any?>()
    private val launchedTask = AtomicBoolean(false)
    private val isCompleted = AtomicBoolean(false)

    @Volatile
    private var launchedJob: Job? = null

    private fun startRequest(
        adData: AdData,
        dataEnricherCallback: DataEnricherCallback,
        keys: List<EnrichmentKey>,
        enrichments: List<Enrichment>,
    ) {
        val request = EnrichmentRequest(adData, dataEnricherCallback, keys)
        var isDispatch = true
        var isFirst = false
        // Shares the lock with the completion handler, so each request is either queued before the
        // flush or dispatched directly after it, never both and never lost.
        synchronized(this) {
            if (!isCompleted.get()) {
                pendingRequests.add(request)
                isDispatch = false
                // only the first request launches the enrichment coroutine
                if (!launchedTask.getAndSet(true)) {
                    // Only the first call's providers ever run. Later calls just read their keys
                    // from the shared result map.
                    launchedJob = launchCoroutine(enrichments)
                    isFirst = true
                }
            }
        }
        when {
            isDispatch -> dispatchRequest(request)
            // The handler also runs on cancellation or failure, and it runs at once if the job has
            // already finished. Queued requests then get whatever results exist.
            isFirst -> launchedJob?.invokeOnCompletion {
                val toDispatch = synchronized(this) {
                    isCompleted.set(true)
                    // The queue is copied and cleared under the lock, but it is dispatched outside
                    // it so callbacks never run while the lock is held.
                    pendingRequests.toList().also {
                        pendingRequests.clear()
                        launchedJob = null
                    }
                }
                toDispatch.forEach { dispatchRequest(it) }
            }
        }
    }

    private fun launchCoroutine(enrichments: List<Enrichment>) =
        AppScopes.defaultScope().launch(coroutineDispatcher) {
            enrichments.forEach {
                try {
                    val result = it.provider().invoke()
                    // Null results are not stored, so the merge finds no value for that key.
                    if (result != null) {
                        enrichmentResults[it.key()] = result
                    }
                } catch (e: Exception) {
                    // A failing provider is logged and the next one runs. Cancellation is
                    // rethrown so that cancelling the job still stops the loop.
                    if (e is CancellationException) throw e
                    else ErrorLogger.log(e)
                }
            }
        }

    /**
     * Runs on the calling thread or on the thread that completes the job.
     */
    private fun dispatchRequest(request: EnrichmentRequest) {
        EnrichmentMerger.merge(request.adData(), request.keys(), enrichmentResults)
        request.callback().onDataReady(request.adData())
    }

    fun enrich(
        param: AdData,
        dataEnricherCallback: DataEnricherCallback,
        vararg enrichments: Pair<EnrichmentKey, () -> Any?>,
    ) = startRequest(
        adData = param,
        dataEnricherCallback = dataEnricherCallback,
        keys = enrichments.map { it.first },
        enrichments = enrichments.map { Enrichment(it.first, it.second) },
    )
}
