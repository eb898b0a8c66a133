/*
 * Carries the revenue details of one ad event as JSON through Moshi's generated adapter.
 * lifetimeRevenue uses the key "ltv", and price values stay strings. Three nested enums map
 * between external string names and constants through their companion lookups, and each lookup
 * treats an unmatched name differently. PricePrecision also converts to the sirius
 * ValuationMethod.
 */
package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.sirius.api.ValuationMethod
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdInfoEventData(
    val adSelectorId: String?,
    val requestId: Long,
    val revenuePartner: String? = null,
    val revenueSource: RevenueSource? = null,
    val priceCurrency: String? = null,
    val pricePrecision: PricePrecision? = null,
    val price: String? = null,
    val type: EventType2,
    @Json(name = "ltv") val lifetimeRevenue: String? = null,
    val sequence: Int? = null,
) {
    enum class RevenueSource(val systemName: String) {
        A11RANKS("a11ranks"),
        A11HB("a11hb"),
        PARTNER("partner");

        companion object RevenueSourceLookup {
            /**
             * The match is exact and case-sensitive. A null or unlisted value makes first throw
             * NoSuchElementException.
             */
            fun fromSystemName(value: String?): RevenueSource = entries.first { it.systemName == value }
        }
    }

    enum class EventType2(val systemName: String) {
        IMPRESSION_EVENT("impression_event");

        companion object EventTypeLookup {
            fun fromSystemName(value: String?): EventType2 =
                entries.firstOrNull { it.systemName == value } ?: IMPRESSION_EVENT
        }
    }

    /**
     * systemNames holds every accepted alias, compared case-sensitively, so "Exact" matches no
     * entry and falls back to UNKNOWN.
     */
    enum class PricePrecision(val systemNames: Set<String>, val o7Name: String) {
        ESTIMATED(setOf("estimated"), "estimated"),
        MANUAL(setOf("manual", "publisher_defined", "publisher_provided"), "manual"),
        PRECISE(setOf("precise", "exact"), "precise"),
        UNKNOWN(setOf("unknown", "undefined"), "unknown");

        /**
         * MANUAL is the only constant whose ValuationMethod has a different name: it maps to
         * PROVIDED.
         */
        fun toValuationMethod(): ValuationMethod {
            return when (this) {
                ESTIMATED -> ValuationMethod.ESTIMATED
                MANUAL -> ValuationMethod.PROVIDED
                PRECISE -> ValuationMethod.PRECISE
                UNKNOWN -> ValuationMethod.UNKNOWN
            }
        }

        companion object PricePrecisionLookup {
            // Unrecognised names fall back to UNKNOWN
            fun fromSystemName(value: String?) = entries.firstOrNull { value in it.systemNames } ?: UNKNOWN
        }
    }
}
