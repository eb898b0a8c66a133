/*
 * Holds the state of one ad request inside a selection: identity, RTB bids, tail-mediation and
 * pricing inputs, timestamps and a price data map. Every price setter goes through setPriceData,
 * which replaces the map and publishes parsed revenue on revenueFlow only when the map carries a
 * String "type". The currency, valuation, partner and price accessors all read that same map.
 * Observers of revenueFlow can therefore miss a map change that lacks a type.
 */
package ad.selection

import ads.mediation.AdUnit2
import ads.mediation.CreativeApi
import ads.selection.SelectionContext
import app.logging.collectionLogger
import app.rtb.notification.BidData
import com.elvelin.inventory.navidad.core.common.mapOfNonNull
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.sirius.api.ValuationMethod
import timber.log.Timber
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * requestId defaults to epoch millis modulo 10,000,000, so it wraps about every 2.8 hours and two
 * contexts made in the same millisecond share an id.
 */
class AdRequestContext(
    val requestId: Long = getTruncatedTimeMillis(),
    val selectionContext: SelectionContext,
    val requestIndex: Int,
    val adUnit: AdUnit2,
    private val isRtbDataConsumer: Boolean = false,
    val rtbContexts: List<BidData>? = null,
    private val useSplitCallbackDispatcher: Boolean = false,
    var tailMediationPartner: String? = null,
    private val tailMediationScore: Double? = null,
    val tailMediationAdjustmentFactor: Double? = null,
    val adjustmentFactor: Double? = null,
    val blockFloorPrice: Double? = null,
    private val adMobWaterfallCeil: Double? = null,
    private val adMobProMediationGroupId: String? = null,
    private val adMobProMediationGroupPrice: Double? = null,
) {
    // The timestamps below are stamped with the current time on their first read.
    var startTime: Long = 0L
        get() {
            // No code in this class assigns these fields, so each holds the time of its first
            // read, not the time of the event it is named after.
            if (field == 0L) {
                field = getCurrentTimeMillis()
            }
            return field
        }
        private set

    var endTime: Long = 0L
        get() {
            if (field == 0L) {
                field = getCurrentTimeMillis()
            }
            return field
        }
        private set

    /**
     * Unlike the fields above, this is not stamped on read and stays 0 until markUpdated runs.
     */
    var lastUpdateTime: Long = 0L
        private set

    data class RevenueData(
        val type: String,
        val price: String?,
        val pricePrecision: String?,
        val revenuePartner: String?
    )

    var bidTime: Long = 0L
        get() {
            if (field == 0L) {
                field = getCurrentTimeMillis()
            }
            return field
        }
        private set

    var fillTime: Long = 0L
        get() {
            if (field == 0L) {
                field = getCurrentTimeMillis()
            }
            return field
        }
        private set

    var renderTime: Long = 0L
        get() {
            if (field == 0L) {
                field = getCurrentTimeMillis()
            }
            return field
        }
        private set

    var cacheTime: Long = 0L
        get() {
            if (field == 0L) {
                field = getCurrentTimeMillis()
            }
            return field
        }
        private set

    var expiryTime: Long = 0L
        get() {
            if (field == 0L) {
                field = getCurrentTimeMillis()
            }
            return field
        }
        private set

    /**
     * Null when not a consumer; otherwise true whenever a list was supplied, even an empty one.
     */
    private val rtbConsumerFlag = if (isRtbDataConsumer) {
        rtbContexts != null
    } else {
        null
    }

    var deadline: Long = 0

    fun markUpdated() {
        lastUpdateTime = System.currentTimeMillis()
    }

    val selectionTimeout: Long get() {
        return selectionContext.selectionId
    }

    val contextId: String? get() {
        return selectionContext.adSelectorId
    }

    /**
     * A score of exactly 0.0 counts as absent, so both null and 0.0 give null.
     */
    val derivedScore = tailMediationScore?.takeIf { it != 0.0 }

    var adapterName: String? = null

    var adapterId: String? = null

    var revenuePartnerName: String? = null

    var creativeId: String? = null

    var segmentList: List<CreativeApi>? = null

    var publisherData: Map<String, Any>? = null

    val selectionResultMap: Map<String, Any?>? get() {
        return selectionContext.selectorControllerContext.customParameters
    }

    var rawCustomData: Map<String, Any>? = null
        private set

    private var priceData: Map<String, Any>? = null

    /**
     * Starts at null; a StateFlow drops a value equal to the current one, and data class equality
     * compares all four fields.
     */
    private val _revenueFlow =
        MutableStateFlow<RevenueData?>(null)
    val revenueFlow = _revenueFlow.asStateFlow()

    val targetingData: Map<String, Any>? get() {
        return priceData
    }

    /**
     * Replaces rather than merges. A null map clears the price data but leaves the last revenue
     * value in the flow, as does a map without a String type.
     */
    fun setPriceData(value: Map<String, Any>?) {
        priceData = value

        value?.let {
            val revenueData = parseRevenueData(it)

            if (revenueData != null) {
                _revenueFlow.value = revenueData
            }
        }
    }

    /**
     * A null bid or null pixel params gives an empty map, not null, so earlier price keys are
     * wiped and the flow keeps its old value.
     */
    fun setRtbBidData(bid: BidData?) {
        setPriceData(
            bid?.pixelParams
                ?.map { it.key to it.value as Any }
                .orEmpty()
                .toMap()
                .toMutableMap()
        )
    }

    /**
     * Merges over the current map with new entries winning on key clash, so unrelated keys such as
     * priceCurrency survive; the type passed in is non-null.
     */
    fun setRevenueData(revenueData: RevenueData) {
        val currentPriceData = priceData.orEmpty()

        val newRevenueData =
            mapOfNonNull(
                "type" to revenueData.type,
                "price" to revenueData.price,
                "pricePrecision" to revenueData.pricePrecision,
                "revenuePartner" to revenueData.revenuePartner
            )

        val newPriceData = currentPriceData + newRevenueData

        setPriceData(newPriceData)
    }

    /**
     * Unlike setRtbBidData, a null bid here leaves existing price data untouched.
     */
    fun applyRtbBid(bid: BidData?) {
        if (bid == null) {
            return
        }

        val newPriceData =
            buildMap {
                // Pixel params go in first so the fixed keys below override any same-named
                // entries.
                putAll(bid.pixelParams)

                this["type"] = AdInfoEventData.EventType2.IMPRESSION_EVENT.systemName
                // For example, a price of 2500.0 becomes "2.5000000000"; the English locale keeps
                // a dot as the decimal separator, which the BigDecimal in parsedPrice needs.
                this["price"] =
                    String.format(Locale.ENGLISH, "%.10f", bid.price / 1000)
                this["pricePrecision"] = AdInfoEventData.PricePrecision.PRECISE.o7Name
                // The value stored as the currency is creativeType; a null or blank one adds no
                // key.
                bid.creativeType?.takeIf { it.isNotBlank() }?.let { currency ->
                    put("priceCurrency", currency)
                }
            }

        setPriceData(newPriceData)
    }

    val isUseSplitCallbackDispatcher: Boolean get() {
        return useSplitCallbackDispatcher
    }

    val priceCurrency: String? get() {
        return priceData?.get("priceCurrency") as String?
    }

    val valuationMethod: ValuationMethod? get() {
        return (priceData?.get("pricePrecision") as String?)
            ?.let { precision ->
                AdInfoEventData.PricePrecision
                    .fromSystemName(precision)
                    ?.toValuationMethod()
            }
    }

    val revenuePartner: String? get() {
        return priceData?.get("revenuePartner") as String?
    }

    /**
     * A missing or blank price gives null; a non-numeric string or a non-String value throws
     * inside the try, is logged and also gives null.
     */
    val parsedPrice: BigDecimal? get() {
        return try {
            priceData
                ?.get("price")
                ?.let { value ->
                    value as String
                }?.takeIf {
                    !it.isBlank()
                }?.let {
                    BigDecimal(it)
                }
        } catch (throwable: Throwable) {
            Timber.collectionLogger("request-context").error(throwable, "Could not parse price value")
            null
        }
    }

    /**
     * Takes the first bid, whereas findWinningRtbBid takes the last valid one.
     */
    val rtbBid: BidData? get() {
        return rtbContexts?.firstOrNull()
    }

    private fun parseRevenueData(data: Map<String, Any>?): RevenueData? {
        if (data == null) {
            return null
        }

        // Only type is required; the other fields become null when they are missing or are not
        // Strings, because as? never throws.
        val type = data["type"] as? String ?: return null
        val price = data["price"] as? String
        val pricePrecision = data["pricePrecision"] as? String
        val revenuePartner = data["revenuePartner"] as? String

        return RevenueData(
            type = type,
            price = price,
            pricePrecision = pricePrecision,
            revenuePartner = revenuePartner
        )
    }
}
