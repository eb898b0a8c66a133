/*
 * Forwards LevelPlay impression revenue to an EventBus. initialize builds a tracker, whose
 * constructor ties stopListening to the scope's Job. It then registers a listener with LevelPlay
 * and records it in a companion queue shared by all trackers. stopListening unregisters and clears
 * every recorded listener, so when any one scope completes, all listeners stop.
 */
package p.haeg.ads

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

internal class LevelPlayImpressionTracker(scope: CoroutineScope?) {

    companion object {
        private val impressionListeners by lazy {
            ConcurrentLinkedQueue<LevelPlayImpressionDataListener>()
        }

        fun getImpressionListeners(): ConcurrentLinkedQueue<LevelPlayImpressionDataListener> = impressionListeners

        fun initialize(scope: CoroutineScope?, eventBus: EventBus?) {
            LevelPlayImpressionTracker(scope).registerImpressionListener(eventBus)
        }

        @Synchronized
        fun stopListening() {
            ClassLookup.lookup {
                impressionListeners.forEach { LevelPlay.removeImpressionDataListener(it) }
                impressionListeners.clear()
            }
        }
    }

    init {
        // With a null scope or no Job in its context, listeners stay registered until
        // stopListening is called directly.
        scope?.coroutineContext?.get(Job)?.invokeOnCompletion {
            stopListening()
        }
    }

    private fun registerImpressionListener(eventBus: EventBus?) {
        ClassLookup.lookup {
            // Register IronSource impression listener
            val ironSourceListener =
                LevelPlayImpressionDataListener { data ->
                    extractRevenueData(data, eventBus)
                }
            LevelPlay.addImpressionDataListener(ironSourceListener)
            getImpressionListeners().add(ironSourceListener)
        }
    }

    /**
     * The impression is dropped while MibeFenCore reports a not-verify reason, or when the data
     * has no allData. Otherwise currency, revenue, precision and lifetimeRevenue are posted as
     * ON_REVENUE_EXTRACTED.
     */
    private fun extractRevenueData(data: LevelPlayImpressionData?, eventBus: EventBus?) {
        ClassLookup.lookup {
            if (MibeFenCore.instance.getNotVerifyReason() != null) {
                return@lookup
            }

            val revenueObject = data?.allData ?: return@lookup

            JSONObject().apply {
                // A missing currency defaults to "USD". Missing numeric fields come back as NaN
                // from optDouble and are left out.
                put("currency", revenueObject.optString("currency", "USD"))
                put("revenue", revenueObject.optDouble("revenue").takeUnless { it.isNaN() })
                put("precision", revenueObject.optString("precision"))
                put("lifetimeRevenue", revenueObject.optDouble("lifetimeRevenue").takeUnless { it.isNaN() })
            }.let {
                eventBus?.post(AdEvent2.ON_REVENUE_EXTRACTED, it)
            }
        }
    }
}
