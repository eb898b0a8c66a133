/*
 * Keeps one AdUnit2's ad results in a list guarded by a ReentrantLock, plus an identity map from
 * each result to its onConsumed callback. Mutating methods change states under the lock and
 * collect unit ids and callbacks; only after unlocking do they emit ConsumedEvent values and run
 * those callbacks. Subclasses may supply their own result type, shown-interval hook and sorter.
 */
package ad.storage

import ad.sorting.AdResultComparator
import ad.sorting.AdResultSorter
import ads.adapter.AdAdapter
import adunit.AdUnit2
import androidx.annotation.RestrictTo
import app.logging.itemLogger
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import log.Logger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class AdStorageControllerImpl(protected val adUnit: AdUnit2) : AdStorageController {

	private val adResults: MutableList<AdResult> = ArrayList()
	private val lock = ReentrantLock()
	/**
	 * Each callback is removed before being invoked, so it runs at most once; some paths remove it
	 * without calling it.
	 */
	private val onConsumedCallbacks = IdentityHashMap<AdResult, () -> Unit>()
	protected open val resultComparator = AdResultSorter()

	/**
	 * With DROP_OLDEST, tryEmit never suspends or fails; slow collectors lose older signals, and
	 * because nothing is replayed, signals sent with no collector are lost.
	 */
	private val _addedEvents = MutableSharedFlow<AddedEvent>(
		extraBufferCapacity = 1,
		onBufferOverflow = BufferOverflow.DROP_OLDEST
	)
	override val addedEvents = _addedEvents.asSharedFlow()
	private val _changedEvents = MutableSharedFlow<ChangedEvent>(
		extraBufferCapacity = 1,
		onBufferOverflow = BufferOverflow.DROP_OLDEST
	)
	private val _consumedEvents = MutableSharedFlow<ConsumedEvent>(
		extraBufferCapacity = 100,
		onBufferOverflow = BufferOverflow.DROP_OLDEST
	)
	val consumedEvents = _consumedEvents.asSharedFlow()
	override val changedEvents = _changedEvents.asSharedFlow()


	fun interface Factory {
		fun create(adUnit: AdUnit2): AdStorageControllerImpl
	}

	private fun logDebug(msg: String) {
		itemLogger(Logger, "core").debug("[AdStorageControllerImpl] $adUnit $msg")
	}

	private fun logInfo(msg: String) {
		itemLogger(Logger, "core").info("[AdStorageControllerImpl] $adUnit $msg")
	}

	protected open fun createAdResult(adAdapter: AdAdapter): AdResult = AdResult(adAdapter)

	protected open fun onAdResultShown(adAdapter: AdAdapter?, shownTimeInterval: Long) {
	}

	/**
	 * Expires live results whose adapter's request id matches and, when adUnitId is given, whose
	 * unit id matches too; requestId 7 with a null adUnitId expires every live result of request
	 * 7. Each adapter is cleaned up and its callback taken from the map.
	 */
	override fun expireAdResultForSelection2(requestId: Long, adUnitId: String?) {
		logInfo("expireAdResultForSelection($requestId, $adUnitId) - Entry")

		val consumed = mutableListOf<String>()
		val callbacks = mutableListOf<() -> Unit>()

		lock.withLock {
			adResults
				.filter { adResult: AdResult ->
					adResult.state != AdResultState.EXPIRED
							&& adResult.adAdapter.requestContext?.requestId == requestId
							&& (adUnitId == null || adUnitId == adResult.adAdapter.adUnitId)
				}
				.forEach { adResult: AdResult ->
					adResult.adAdapter.cleanup()
					adResult.state = AdResultState.EXPIRED
					consumed.add(adResult.adAdapter.adUnitId)
					onConsumedCallbacks.remove(adResult)?.let { callbacks.add(it) }
					logDebug("Ad result expired for selection $requestId $adUnitId")
				}
		}

		consumed.forEach { _consumedEvents.tryEmit(ConsumedEvent(it)) }
		callbacks.forEach { it.invoke() }

		logInfo("expireAdResultForSelection() - Exit")
	}

	@Synchronized
	override fun addAdCallResult2(adAdapter: AdAdapter, onConsumed: () -> Unit) {
		logDebug("addAdCallResult(${adAdapter.adUnitId}) - Entry")
		var added = true
		var shouldInvokeOnConsumed = false
		val staleCompletedAdUnitIds = mutableListOf<String>()
		val staleCompletedCallbacks = mutableListOf<() -> Unit>()

		lock.withLock {
			// The existing entry decides the outcome: an active one is kept and the new callback
			// is never stored, a completed one is dropped with its callback uncalled and then
			// replaced, and an expired one stays while the caller's onConsumed runs at once.
			val existingAdResult = adResults.firstOrNull { it.adAdapter == adAdapter }
			if (existingAdResult != null) {
				when (existingAdResult.state) {
					AdResultState.READY, AdResultState.DISPLAYED, AdResultState.ENDING -> {
						logDebug("Keeping existing ad ${adAdapter.adUnitId}:${existingAdResult.state} in storage")
						added = false
						return@withLock
					}

					AdResultState.COMPLETED -> {
						logDebug("Removing ad ${adAdapter.adUnitId}:${existingAdResult.state} from storage")
						adResults.remove(existingAdResult)
						onConsumedCallbacks.remove(existingAdResult)
					}

					// An expired result for this adapter only needs to be reported as consumed
					AdResultState.EXPIRED -> {
						added = false
						shouldInvokeOnConsumed = true
						return@withLock
					}
				}
			}

			// Ready, completed and expired results are replaced by the new one
			adResults
				.filter { r: AdResult ->
					r.state === AdResultState.READY
							|| r.state === AdResultState.COMPLETED
							|| r.state === AdResultState.EXPIRED
				}
				.forEach { adResult: AdResult ->
					if (adResult.state === AdResultState.READY) {
						// READY callbacks are dropped uncalled; COMPLETED and EXPIRED callbacks
						// run after the lock, and only COMPLETED ones also emit ConsumedEvent.
						onConsumedCallbacks.remove(adResult)
					} else {
						if (adResult.state === AdResultState.COMPLETED) {
							staleCompletedAdUnitIds.add(adResult.adAdapter.adUnitId)
						}
						onConsumedCallbacks.remove(adResult)?.let { staleCompletedCallbacks.add(it) }
					}
					// Removing inside forEach does not disturb iteration because filter built a
					// separate list.
					adResults.remove(adResult)
				}

			// Example: with READY a, DISPLAYED b and COMPLETED c stored, adding adapter d removes
			// a and c, reports c as consumed and leaves b and d.
			val newAdResult = createAdResult(adAdapter)
			adResults.add(newAdResult)
			onConsumedCallbacks[newAdResult] = onConsumed
		}

		staleCompletedAdUnitIds.forEach { adUnitId ->
			logDebug("Marking ad $adUnitId as consumed (stale completed)")
			_consumedEvents.tryEmit(ConsumedEvent(adUnitId))
		}
		staleCompletedCallbacks.forEach { it.invoke() }
		if (shouldInvokeOnConsumed) {
			logDebug("Marking ad ${adAdapter.adUnitId} as consumed")
			onConsumed.invoke()
		}

		if (added)
			_addedEvents.tryEmit(AddedEvent)

		logDebug("addAdCallResult() - Exit(added=$added)")
	}

	/**
	 * retrieveAdResults2 returns null instead of an empty list, so first() only ever sees at least
	 * one element.
	 */
	override fun retrieveFirstAdResult(comparator: AdResultComparator?): AdResult? {
		return retrieveAdResults2(comparator)?.first()
	}

	override fun createAndAddAdResult2(adAdapter: AdAdapter) {
		logDebug("createAndAddAdResult(${adAdapter.adUnitId}) - Entry")
		addAdResult2(createAdResult(adAdapter))
		logDebug("createAndAddAdResult() - Exit")
	}

	/**
	 * Appends without checking for a result of the same adapter and registers no callback.
	 */
	open fun addAdResult2(adResult: AdResult) {
		logDebug("addAdResult($adResult) - Entry")
		lock.withLock {
			adResults.add(adResult)
		}
		_addedEvents.tryEmit(AddedEvent)
		logDebug("addAdResult() - Exit")
	}

	override fun countShowableResults(): Int {
		return lock.withLock {
			adResults.count { it.isShowable }
		}
	}

	override fun countResultsInState(state: AdResultState): Int {
		return lock.withLock {
			adResults.count { it.state == state }
		}
	}

	/**
	 * Handles a result's state update, where null stands for no specific result. With null or a
	 * DISPLAYED result, every COMPLETED result becomes EXPIRED and is reported consumed; an
	 * EXPIRED result, as left by updateShownTimeInterval, is itself reported consumed and its
	 * callback run.
	 */
	override fun onUpdateAdUnitResult2(adResult: AdResult?) {
		val logPrefix = adResult?.adAdapter?.adUnitId
		logDebug("onUpdateAdUnitResult($logPrefix) - Entry")

		if (adResult == null && countShowableResults() == 0) {
			_changedEvents.tryEmit(ChangedEvent)
		}

		if (adResult == null || adResult.state === AdResultState.DISPLAYED) {
			val consumed = mutableListOf<String>()
			val callbacks = mutableListOf<() -> Unit>()

			lock.withLock {
				adResults
					.filter { it.state === AdResultState.COMPLETED }
					.forEach { adUnitResult: AdResult ->
						val newState = AdResultState.EXPIRED
						logDebug("Ad unit state changed to $newState")
						adUnitResult.state = newState
						adUnitResult.adAdapter.adUnitId?.let { consumed.add(it) }
						onConsumedCallbacks.remove(adUnitResult)?.let { callbacks.add(it) }

						// onAdResultShown gets each expired result's adapter but the shown
						// interval of the updated result, and is skipped when adResult is null.
						adResult?.let {
							val shownInterval = it.shownTimeInterval
							onAdResultShown(adUnitResult.adAdapter, shownInterval)
						}
					}
			}

			consumed.forEach { _consumedEvents.tryEmit(ConsumedEvent(it)) }
			callbacks.forEach { it.invoke() }
		}

		if (adResult != null && adResult.state === AdResultState.EXPIRED) {
			logDebug("Marking ad ${adResult.adAdapter.adUnitId} as consumed (expired on show)")
			_consumedEvents.tryEmit(ConsumedEvent(adResult.adAdapter.adUnitId))
			val onConsumed = lock.withLock {
				onConsumedCallbacks.remove(adResult)
			}
			onConsumed?.invoke()
		}

		logDebug("onUpdateAdUnitResult() - Exit")
	}

	/**
	 * Returns the non-expired results, or null when there are none; a single result comes back
	 * unsorted, and two or more are sorted by the shared sorter after it is given comparator,
	 * which may be null.
	 */
	override fun retrieveAdResults2(comparator: AdResultComparator?): List<AdResult>? {
		var result: List<AdResult>? = null
		logDebug("retrieveAdResults(${comparator?.javaClass?.simpleName}) - Entry")
		lock.withLock {
			result = adResults.filter {
				it.state != AdResultState.EXPIRED
			}
			when (result?.size) {
				0 -> result = null
				1 -> {}
				else -> {
					// The sorter is shared, so setting its comparator and sorting stay under the
					// lock, keeping concurrent retrievals from mixing comparators.
					resultComparator.setComparator(comparator)
					result = result?.sortedWith(resultComparator)
				}
			}
		}
		logDebug("retrieveAdResults() - Exit($result)")
		return result
	}

	/**
	 * Counts unblocked results from the same network as adapter, comparing names
	 * case-insensitively.
	 */
	override fun countResultsForAdapter(adapter: AdAdapter): Int {
		return lock.withLock {
			adResults.count { adUnitResult ->
				!adUnitResult.isBlocked
						&& adUnitResult.adAdapter.networkName.equals(adapter.networkName, ignoreCase = true)
			}
		}
	}
}
