/*
 * Single-method callback, usable as a lambda, that passes an adapter and a millisecond timestamp.
 */
package ads.cache

import ad.adapter.AdAdapter

fun interface AdTimestampListener {
    fun onAdTimestamp(adapter: AdAdapter, timestampMs: Long)
}
