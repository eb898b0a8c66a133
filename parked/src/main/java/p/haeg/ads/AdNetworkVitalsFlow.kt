/*
 * Records how long each ad load took, grouped by ad network and format, in one JSON document kept
 * in a key-value store, and reports that document when asked. record works out the duration and
 * hands it to persist on a coroutine. persist reads the document, adds the sample, recomputes the
 * stats and writes the document back. sendData reports whatever is stored and then deletes it.
 * persist and sendData both hold the same companion-level Mutex, so their read-modify-write steps
 * never overlap, even across instances.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import ti.h1_2

class AdNetworkVitalsFlow(
    private val scope: CoroutineScope = AppScopes.scope()
) {

    fun record(vitals: AdNetworkVitals, loadStartMillis: Long) {
        val settings = SdkSettingsHolder.settings()
        if (!settings.isVitalsEnabled()) return
        // The duration is the vitals timestamp minus the load start. For example, 1500 − 1200
        // gives 300, which is stored. A start of 1600 gives −100, which is dropped below.
        val duration = vitals.timestamp() - loadStartMillis
        if (duration < 0L) return
        scope.launch(h1_2.b()) { persist(vitals, duration) }
    }

    private suspend fun persist(vitals: AdNetworkVitals, durationMs: Long) {
        persistLock.withLock {
            ClassLookup.runSafely {
                val store = KeyValueStore.reuse()
                // If the stored text cannot be parsed, it is replaced by an empty object and the
                // old data is lost, so the call does not fail.
                val root = store.get(VITALS_KEY, null)
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?: JSONObject()
                val network = vitals.adSdk().name
                val format = vitals.adFormat().name
                // Despite its name, formatNode is the per-network object, and it holds one stats
                // object per format, so the layout is root → network → format → stats.
                val formatNode = root.optJSONObject(network) ?: JSONObject()
                val statsNode = formatNode.optJSONObject(format) ?: JSONObject()
                val durations = statsNode.optJSONArray("durations") ?: JSONArray()
                durations.put(durationMs)
                statsNode.put("count", statsNode.optInt("count", 0) + 1)
                statsNode.put("durations", durations)
                // min, max and the sum are recomputed over the whole durations array on every
                // call. The array is never empty here because a value was just added, so the
                // average has no divide-by-zero. For example, [300, 100] gives an average of
                // 200.0, a min of 100 and a max of 300.
                var min = Long.MAX_VALUE
                var max = Long.MIN_VALUE
                var sum = 0L
                for (i in 0 until durations.length()) {
                    val value = durations.optLong(i)
                    if (value < min) min = value
                    if (value > max) max = value
                    sum += value
                }
                statsNode.put("average", sum.toDouble() / durations.length())
                statsNode.put("min", min)
                statsNode.put("max", max)
                formatNode.put(format, statsNode)
                root.put(network, formatNode)
                val serialized = root.toString()
                // Once the document passes 5000 characters, it is reported in full and the key is
                // removed, so the next sample starts a fresh document.
                if (serialized.length > MAX_VALUE_LENGTH) {
                    store.remove(VITALS_KEY)
                    logData(serialized)
                } else {
                    store.put(VITALS_KEY, serialized)
                }
            }
        }
    }


    companion object {
        private const val VITALS_KEY = "ad_network_vitals"
        private const val MAX_VALUE_LENGTH = 5000
        /**
         * The lock is shared by every instance and by sendData, so a concurrent record and flush
         * cannot lose samples.
         */
        private val persistLock = Mutex()
        fun sendData() {
            if (!SdkSettingsHolder.settings().isVitalsEnabled())
                return
            AppScopes.scope().launch(h1_2.b()) {
                persistLock.withLock {
                    ClassLookup.runSafely {
                        val storage = KeyValueStore.reuse()
                        val stored = storage.get(VITALS_KEY, null)
                        // A missing or blank value means nothing is reported and nothing is
                        // removed.
                        if (!stored.isNullOrBlank()) {
                            logData(stored)
                            storage.remove(VITALS_KEY)
                        }
                    }
                }
            }
        }

        /**
         * Sends the JSON text under the AD_VITALS category, with empty ad data and AdSdk.NONE,
         * because the payload is not tied to one ad.
         */
        private fun logData(data: String) {
            report(
                null, ReportCategory.AD_VITALS, "", data, AdData2(
                    ""
                    , AdSdk.NONE
                )
            )
        }

    }
}
