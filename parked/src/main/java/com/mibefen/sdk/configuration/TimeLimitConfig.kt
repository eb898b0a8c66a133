/*
 * Holds ad SDKs for one ad format, keyed by time limit in seconds, and builds them up by appending
 * SDKs or by merging another config of the same format.
 */
package com.mibefen.sdk.configuration

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class TimeLimitConfig(val adFormat: AdFormat) {

    var timeLimitInSeconds: MutableMap<Int, List<AdSdk>> = LinkedHashMap()

    /**
     * Groups both maps' entries by key, with the first map's SDKs first; duplicates stay, so
     * {5=[A]} and {5=[A,B]} give {5=[A,A,B]}.
     */
    fun mergeTimeLimits(firstMap: Map<Int, List<AdSdk>>, secondMap: Map<Int, List<AdSdk>>) : MutableMap<Int, List<AdSdk>> =
        (firstMap.asSequence() + secondMap.asSequence()).groupBy(
            keySelector = { it.key },
            valueTransform = { it.value }
        ).mapValues { it.value.flatten() }.toMutableMap()

    fun appendConfig(timeout: Int, timeLimit: Array<AdSdk>): TimeLimitConfig {
        val oldValue = timeLimitInSeconds[timeout].orEmpty()
        // distinct keeps first occurrences, so existing SDKs keep their order.
        timeLimitInSeconds[timeout] = (oldValue + timeLimit).distinct()
        return this
    }

    fun mergeWith(timeLimit: TimeLimitConfig): TimeLimitConfig {
        // A config for another format is ignored.
        if (timeLimit.adFormat != adFormat) return this

        this.timeLimitInSeconds =
            mergeTimeLimits(this.timeLimitInSeconds, timeLimit.timeLimitInSeconds)
        return this
    }

    override fun toString(): String {
        val timelimitMapAsString = this.timeLimitInSeconds.map { entry ->
            val sdkList = entry.value.map { adSDK -> adSDK.name }.joinToString(", ")
            return@map "${entry.key}=[$sdkList]"
        }.joinToString(", ")

        return "TimeLimitConfig(adFormat=$adFormat, timeLimitInSeconds={$timelimitMapAsString})"
    }
}
