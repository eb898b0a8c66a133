/*
 * Fetches the Google Play Services advertising ID on a background coroutine, caches it, and lets
 * callers either read the cache at once or suspend briefly until a pending fetch finishes.
 * refreshAdvertisingId starts a fetch and opens a CompletableDeferred gate, while
 * requireAdvertisingIdInfo waits on that gate for up to two seconds before reading the cache. The
 * fields are volatile because the refresh job, waiters and listener callbacks can run on different
 * threads.
 */
package app.device

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import adformat.siriusLogger
import app.identifiers.IdentifierKeys
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import felis.support.forEachSafe
import kotlin.time.Duration.Companion.seconds

/**
 * Manages the Google advertising ID and related state.
 *
 * @property context Android context for accessing Google Play Services API
 * @property mainDispatcher Main thread dispatcher
 * @property defaultScope Coroutine scope in which the advertising ID is refreshed and awaited.
 */
class AdvertisingIdManager constructor(
    private val context: Context,
    private val mainDispatcher: CoroutineDispatcher,
    private val defaultScope: CoroutineScope
) {

    @Volatile
    private var refreshJob: Job? = null

    /**
     * Gate for requireAdvertisingIdInfo; while it is null no fetch is pending, so waiters return
     * the cache immediately.
     */
    @Volatile
    private var advertisingIdDeferred: CompletableDeferred<Unit>? = null

    @Volatile
    private var cachedInfo: AdvertisingIdInfo? = null

    private val listeners = ArrayList<AdvertisingInfoProvider.AdvertisingIdListener>()

    fun getAdvertisingIdInfo(): AdvertisingIdInfo? = cachedInfo

    fun refreshAdvertisingId() {
        refreshJob?.cancel()
        // Completing the old gate releases anyone still waiting on the cancelled fetch before a
        // new gate replaces it.
        advertisingIdDeferred?.complete(Unit)
        advertisingIdDeferred = CompletableDeferred()
        refreshJob = defaultScope.launch {
            val info = retrieveFromGoogle(context)
            // A job cancelled by a newer refresh drops its result, so it cannot overwrite newer
            // data or signal the newer gate.
            if (isActive) {
                cachedInfo = info
                advertisingIdDeferred?.complete(Unit)
                siriusLogger.debugWithMarker(IdentifierKeys.advertisingId, "Advertising info = ${getAdvertisingIdInfo()}")
                withContext(mainDispatcher) {
                    forEachSafe(listeners) {
                        it.onAdvertisingIdReady(getAdvertisingIdInfo())
                    }
                }
            }
            // Cleared only when not cancelled, because after cancellation these fields already
            // belong to the replacement refresh.
            if (isActive) {
                refreshJob = null
                advertisingIdDeferred = null
            }
        }
    }

    suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo? {
        return withContext(defaultScope.coroutineContext) {
            advertisingIdDeferred?.let {
                try {
                    // After a timeout the gate is completed so later callers do not wait again;
                    // the cache may then still be null or hold an earlier result.
                    withTimeout(2.seconds) { it.await() }
                } catch (e: TimeoutCancellationException) {
                    siriusLogger.warnWithMarker(IdentifierKeys.advertisingId, "Timeout while waiting for advertising id", e)
                    it.complete(Unit)
                }
            }
            getAdvertisingIdInfo()
        }
    }

    suspend fun retrieveFromGoogle(context: Context): AdvertisingIdInfo? {
        return withContext(Dispatchers.IO) {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: Exception) {
                siriusLogger.errorWithMarker(IdentifierKeys.advertisingId, "Error while retrieving advertising ID from Google", e)
                null
            }?.let {
                siriusLogger.infoWithMarker(
                    IdentifierKeys.advertisingId,
                    "Retrieved advertising ID from Google: '${it.id}' (isLimitAdTrackingEnabled: ${it.isLimitAdTrackingEnabled})"
                )
                AdvertisingIdInfo(
                    id = it.id,
                    isLimitAdTrackingEnabled = it.isLimitAdTrackingEnabled
                )
            }
        }
    }

    companion object {
    }

}
