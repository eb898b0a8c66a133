package app.ads.storage

import ad.adapter.AdAdapter
import ads.mediation.AdUnit2
import app.logging.inventoryLogger
import app.sorting.PriorityComparator
import app.sorting.TiebreakComparator
import timber.log.Timber
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * results and consumedCallbacks are touched only under lock. Events are emitted and callbacks run
 * after the lock is released, so a callback never runs while holding it.
 */
open class AdStorageControllerImpl(
    private val adUnit: AdUnit2
) : AdStorageController {

    private val results = mutableListOf<AdUnitResult>()
    private val lock = ReentrantLock()

    /**
     * Keyed by instance rather than equals(), so each callback stays bound to the exact result it
     * was registered with.
     */
    private val consumedCallbacks = IdentityHashMap<AdUnitResult, () -> Unit>()

    // default result ordering
    private val resultSorter = PriorityComparator()

    // signal that a new ad result is added
    private val resultsChanged = MutableSharedFlow<AdAddedEvent>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * The one-slot buffer drops older signals, so tryEmit never fails and rapid additions reach a
     * slow collector as one signal.
     */
    private val resultsChangedFlow = resultsChanged.asSharedFlow()

    // signal that the ad unit state changed
    private val adUnitChanged = MutableSharedFlow<AdChangedEvent>(
        extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    // consumed ad results
    private val consumedEvents = MutableSharedFlow<AdConsumedEvent>(
        extraBufferCapacity = 100,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Up to 100 events are buffered per slow collector; beyond that the oldest are lost. With no
     * collector, events are not kept.
     */
    private val consumedFlow = consumedEvents.asSharedFlow()
    private val adUnitChangedFlow = adUnitChanged.asSharedFlow()

    override fun getResultsChanges() = resultsChangedFlow

    /**
     * Expires all non-expired results whose request context has the given selection timeout
     * and, if an adapter name is given, that belong to that adapter
     */
    override fun expireAdResultForSelection2(selectionTimeout: Long, adapterName: String?) {
        logInfo("expireAdResultForSelection($selectionTimeout, $adapterName) - Entry")

        // Filled under the lock, emitted after it.
        val consumedIds = mutableListOf<String>()
        val callbacks = mutableListOf<() -> Unit>()
        lock.withLock {
            // Skipping expired results keeps one result from being cancelled or reported twice.
            val resultsCopy = results.filter {
                it.state != AdResultState.EXPIRED
            }
            resultsCopy.filter {
                val data = it.adAdapter.requestContext
                // A result with no request context never matches. A null adapterName matches every
                // adapter.
                data?.selectionTimeout == selectionTimeout && (adapterName == null || adapterName == it.adAdapter.adapterName)
            }.forEach {
                it.adAdapter.cancel()
                it.state = AdResultState.EXPIRED
                consumedIds.add(it.adAdapter.adapterName)
                // Removing the callback means it can fire at most once.
                consumedCallbacks.remove(it)?.let { callbacks.add(it) }
                logDebug("Ad result expired for selection $selectionTimeout $adapterName")
            }
        }

        // notify about consumed ads outside the lock
        consumedIds.forEach { consumedEvents.tryEmit(AdConsumedEvent(it)) }

        callbacks.forEach { cb -> cb.invoke() }

        logInfo("expireAdResultForSelection() - Exit")
    }

    override fun onUpdateAdUnitResult2(adUnitResult: AdUnitResult?) {
        val adapterName = adUnitResult?.adAdapter?.adapterName
        logDebug("onUpdateAdUnitResult($adapterName) - Entry")

        if (adUnitResult == null) {
            // countShowable takes the lock itself. The event fires only when no result is
            // showable.
            if (countShowable() == 0) {
                // no showable ads left
                adUnitChanged.tryEmit(AdChangedEvent)
            }
        }

        // with no result or a displayed one, completed results are expired and consumed
        if (adUnitResult == null || adUnitResult.state == AdResultState.DISPLAYED) {
            // collect for post processing after lock
            val consumed = mutableListOf<String>()
            val callbacks = mutableListOf<() -> Unit>()
            lock.withLock {
                results.forEach {
                    if (it.state == AdResultState.COMPLETED) {
                        it.state = AdResultState.EXPIRED
                        logDebug("Ad unit state changed to ${it.state}")

                        // Results whose adapter name is null expire without a consumed event.
                        it.adAdapter.adapterName?.let { consumed.add(it) }
                        consumedCallbacks.remove(it)?.let {
                            callbacks.add(it)
                        }

                        // Runs while the lock is held, so overrides must not wait on other threads
                        // using this storage. The interval comes from the update, not from the
                        // expired result.
                        if (adUnitResult != null) {
                            onAdResultShown(it.adAdapter, adUnitResult.shownTimeInterval)
                        }
                    }
                }
            }

            // notify about consumed ads outside the lock
            consumed.forEach { id ->
                consumedEvents.tryEmit(AdConsumedEvent(id))
            }

            callbacks.forEach { callback ->
                callback.invoke()
            }
        }

        // An update already expired on show, e.g. by updateShownTimeInterval, is reported
        // directly. The event is sent even if the result is not in storage.
        if (adUnitResult != null && adUnitResult.state == AdResultState.EXPIRED) {
            logDebug("Marking ad ${adUnitResult.adAdapter.adapterName} as consumed (expired on show)")
            consumedEvents.tryEmit(AdConsumedEvent(adUnitResult.adAdapter.adapterName))

            // remove the callback under the lock, invoke it outside
            val callback = lock.withLock {
                // Removing under the lock keeps the callback from also firing from an expiry
                // sweep.
                consumedCallbacks.remove(adUnitResult)
            }
            callback?.invoke()
        }

        logDebug("onUpdateAdUnitResult() - Exit")
    }

    /**
     * Called for each completed result that an ad unit result update expires
     */
    protected open fun onAdResultShown(adAdapter: AdAdapter?, timeInterval: Long) {
    }

    override fun countByState(state: AdResultState) = lock.withLock {
        results.count { it.state == state }
    }

    /**
     * Counts results in a state the adapter reports as showable
     */
    override fun countShowable() = lock.withLock {
        results.count { it.isShownByAdapter }
    }

    override fun retrieveFirstAdResult(tiebreaker: TiebreakComparator?) = retrieveAdResults2(tiebreaker)?.firstOrNull()

    override fun retrieveAdResults2(tiebreaker: TiebreakComparator?): List<AdUnitResult>? {
        logDebug("retrieveAdResults(${tiebreaker?.javaClass?.simpleName}) - Entry")

        val adResults = lock.withLock {
            // non-expired results only
            val items = results.filter { it.state != AdResultState.EXPIRED }

            // Null instead of an empty list when nothing is retrievable.
            when (items.size) {
                0 -> null
                // A single result skips sorting, so the sorter's fallback is left untouched.
                1 -> items
                else -> {
                    // Set under the lock so concurrent calls don't mix tiebreakers. The fallback
                    // stays set after the call returns.
                    getResultSorter().setFallback(tiebreaker)
                    items.sortedWith(getResultSorter())
                }
            }
        }

        logDebug("retrieveAdResults() - Exit($adResults)")
        return adResults
    }

    /**
     * Counts results with the same partner name (ignoring case)
     * that are not in one of the adapter's expired states
     */
    override fun countForAdapter(adapter: AdAdapter): Int = lock.withLock {
        results.filter {
            // Results in the adapter's expired states are never counted.
            when (it.isExpiredByAdapter) {
                true -> false
                false -> it.adAdapter.partnerName.equals(adapter.partnerName, true)
            }
        }.size
    }

    override fun createAndAddAdResult2(adapter: AdAdapter) {
        logDebug("createAndAddAdResult(${adapter.adapterName}) - Entry")
        addAdResult2(createAdResult(adapter))
        logDebug("createAndAddAdResult() - Exit")
    }

    /**
     * Adds a result for the adapter unless a result for it is ready, displayed, ending or expired
     */
    @Synchronized
    override fun addAdCallResult2(adapter: AdAdapter, onConsumed: () -> Unit) {
        logDebug("addAdCallResult(${adapter.adapterName}) - Entry")
        val consumed = mutableListOf<String>()
        val callbacks = mutableListOf<() -> Unit>()
        var markAsConsumed = false
        var newResultAdded = false

        lock.withLock {
            // A READY, DISPLAYED or ENDING match keeps its result. onConsumed is then neither
            // stored nor called.
            val existing = results.find { it.adAdapter == adapter }
            if (existing != null) {
                when (existing.state) {
                    AdResultState.READY, AdResultState.DISPLAYED, AdResultState.ENDING -> {
                        // keep the existing result
                        logDebug("Keeping existing ad ${adapter.adapterName}:${existing.state} in storage")
                        return@withLock
                    }

                    AdResultState.EXPIRED -> {
                        // onConsumed runs after the lock is released, and no result is added.
                        markAsConsumed = true
                        return@withLock
                    }

                    AdResultState.COMPLETED -> {
                        logDebug("Removing ad ${adapter.adapterName}:${existing.state} from storage")
                        // Removed before the sweep, so this result's callback is dropped without
                        // running and no consumed event is sent.
                        results.remove(existing)
                        consumedCallbacks.remove(existing)
                    }
                }
            }

            // ready, completed and expired results are removed
            val getSweptResults = {
                results.filter { it.state == AdResultState.READY || it.state == AdResultState.COMPLETED || it.state == AdResultState.EXPIRED }
            }
            // filter returns a copy, so removing from results inside the loop is allowed. Example:
            // storage [A READY, B COMPLETED, C EXPIRED, D DISPLAYED] plus new E becomes [D, E]. B
            // gets a consumed event; callbacks still registered for B and C are run.
            getSweptResults().forEach { result ->
                // callbacks of ready results are dropped without invoking them
                if (result.state == AdResultState.READY) {
                    consumedCallbacks.remove(result)
                } else {
                    if (result.state == AdResultState.COMPLETED) {
                        consumed.add(result.adAdapter.adapterName)
                    }

                    // An expired result gets no event here; it was already reported when it
                    // expired.
                    consumedCallbacks.remove(result)?.let { callbacks.add(it) }
                }
                results.remove(result)
            }

            // create a result for the new ad
            val result = createAdResult(adapter)
            results.add(result)
            // The new result owns onConsumed until it is expired or swept.
            consumedCallbacks[result] = onConsumed
            newResultAdded = true
        }

        consumed.forEach { id ->
            // notify about consumed ads outside the lock
            logDebug("Marking ad $id as consumed (stale completed)")
            consumedEvents.tryEmit(AdConsumedEvent(id))
        }

        callbacks.forEach { callback ->
            callback.invoke()
        }

        if (markAsConsumed) {
            logDebug("Marking ad ${adapter.adapterName} as consumed")
            onConsumed.invoke()
        }

        if (newResultAdded) {
            // notify only if a result was added
            resultsChanged.tryEmit(AdAddedEvent)
        }

        logDebug("addAdCallResult() - Exit(added=$newResultAdded)")
    }

    /**
     * @return shared flow of ad unit state changes
     */
    override fun getAdUnitChanges() = adUnitChangedFlow

    /**
     * Adds without a duplicate check or callback, and always signals an addition.
     */
    fun addAdResult2(adResult: AdUnitResult) {
        logDebug("addAdResult($adResult) - Entry")
        lock.withLock {
            results.add(adResult)
        }
        resultsChanged.tryEmit(AdAddedEvent)
        logDebug("addAdResult() - Exit")
    }

    /**
     * Overridable so storage can hold AdUnitResult subclasses.
     */
    protected open fun createAdResult(adapter: AdAdapter) = AdUnitResult(adapter)

    protected fun getAdUnit() = adUnit

    /**
     * retrieveAdResults2 sets the fallback on whatever this returns.
     */
    protected open fun getResultSorter() = resultSorter

    private fun logDebug(msg: String) {
        Timber.inventoryLogger("core").debug("[AdStorageControllerImpl] $adUnit $msg")
    }

    private fun logInfo(msg: String) {
        Timber.inventoryLogger("core").info("[AdStorageControllerImpl] $adUnit $msg")
    }

    fun interface Factory {
        fun create(adUnit: AdUnit2): AdStorageControllerImpl
    }
}
