/*
 * Base for an ad action that signals completion at most once. create stores the done callback, and
 * performAction hands prepareAction to ClassLookup.execute unless the action has already finished.
 * monitorFilters registers an event that stops and finishes the action when the extracted filter
 * data says the ad is filtered.
 */
package p.haeg.ads

import java.util.concurrent.atomic.AtomicBoolean

internal abstract class BaseAdAction {
    abstract fun fillEventsData()

    private var onDoneCallback: (() -> Unit)? = null
    private val eventsData = mutableListOf<EventData<*>>()
    private val finished = AtomicBoolean(false)

    open fun create(onDoneCallback: () -> Unit): BaseAdAction? {
        this.onDoneCallback = onDoneCallback
        return this
    }
    fun finish() {
        onDoneCallback?.let {
            // compareAndSet lets the callback fire at most once, even if finish is called from
            // several threads. Calling finish before create does nothing and leaves finished
            // false.
            if (finished.compareAndSet(false, true)) {
                it.invoke()
            }
        }
    }

    abstract fun stop()

    fun getEventsData(): MutableList<EventData<*>> {
        return eventsData
    }
    fun getFinished(): AtomicBoolean {
        return finished
    }
    abstract fun releaseResources()


    fun monitorFilters() {
        eventsData += EventData(AdEventType.ON_AD_FILTER_DATA_EXTRACTED) {
            onAdFilterDataExtracted(it);
        }
    }

    open fun onAdFilterDataExtracted(adFilterData: AdFilterData?) {
        adFilterData?.takeIf { it.isFiltered() }?.let {
            stop()
            finish()
        }
    }

    @JvmOverloads
    fun <T> performAction(
        data: Any? = null, callback: ((T) -> Unit)? = null
    ) {
        if (getFinished().get()) return
        ClassLookup.execute {
            prepareAction<T>(
                data, callback
            )
        }
    }
    abstract fun <T> prepareAction(
        data: Any?,
        callback: ((T) -> Unit)?
    )
}
