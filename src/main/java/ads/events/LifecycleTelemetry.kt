/*
 * Builds lifecycle telemetry records for ad adapters and encodes request scoring context as JSON.
 * buildEventPayload merges its explicit arguments with values read from the adapter's request
 * context and, for RTB sources, from the winning bid context, returning a LifecycleEvent.
 * encodeAdRequestContext serialises score data through a lazily built Moshi map adapter that
 * carries a BigDecimal adapter, and logs and returns null when encoding fails. The remaining
 * helpers derive a duration and map AdInfo into its payload form.
 */
package ads.events

import ad.adapter.AdAdapter
import ad.adapter.BaseAdAdapter
import ad.selection.AdRequestContext
import app.rtb.RtbBiddingSource
import app.telemetry2.internalTelemetry
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleAdInfoPayload
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import com.elvelin.sirius.api.AdInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.math.BigDecimal
import lifecycle2.LifecycleEvent
import timber.log.Timber

/*
 * Helpers for assembling lifecycle telemetry events.
 */

private val BIG_DECIMAL_ADAPTER = object : JsonAdapter<BigDecimal>() {
    // nextString also accepts a numeric token and returns its text, so toBigDecimal keeps the
    // exact digits; non-numeric text throws NumberFormatException.
    override fun fromJson(reader: JsonReader): BigDecimal? {
        val value = reader.nextString()
        return value.toBigDecimal()
    }

    override fun toJson(writer: JsonWriter, value: BigDecimal?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.value(value)
        }
    }
}

/**
 * Default-constructed payload that buildEventPayload compares against with == to tell whether any
 * data field was set.
 */
private val EMPTY_PAYLOAD = LifecycleEventDataPayload()

/**
 * Built on first use, so Moshi setup waits until a request context is actually encoded.
 */
private val lazyMapAdapter: Lazy<JsonAdapter<Map<String, Any?>>> = lazy {
    Moshi.Builder()
        .add(BigDecimal::class.java, BIG_DECIMAL_ADAPTER)
        .build()
        .adapter<Map<String, Any?>>(
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                Any::class.java
            )
        )
}

private val mapAdapter: JsonAdapter<Map<String, Any?>>
    get() = lazyMapAdapter.value

object LifecycleTelemetry {

fun buildEventPayload(
    eventId: String,
    adAdapter: AdAdapter,
    durationMillis: Long? = null,
    failReason: String? = null,
    errorMessage: String? = null,
    floorPrice: Double? = null,
    filterReason: String? = null,
    displayStrategy: String? = null,
    context: String? = null,
    includeAdInfo: Boolean = false,
    includeBid: Boolean = false,
    adUnitId: String? = null
): LifecycleEvent {
    val requestContext = adAdapter.requestContext
    val winningContext = (adAdapter as? RtbBiddingSource)?.winningContext

    // auctionId and winningBidder are kept only when includeBid is true, and an explicit
    // floorPrice overrides the request context's blockFloorPrice.
    val eventData = LifecycleEventDataPayload(
        adSelectionId = requestContext?.selectionTimeout,
        adSelectorId = requestContext?.contextId,
        floorPrice = floorPrice ?: requestContext?.blockFloorPrice,
        auctionId = winningContext?.reportingKeys?.get("auctionId")?.takeIf { includeBid },
        winningBidder = winningContext?.bidderPayload?.networkId?.takeIf { includeBid },
        errorMessage = errorMessage,
        displayStrategy = displayStrategy,
        filterReason = filterReason,
        adapterInstanceId = (adAdapter as? BaseAdAdapter)?.sessionId,
        context = context
    )

    // An explicit adUnitId overrides the request context's unit, and data is sent as null when
    // eventData equals the empty payload.
    return LifecycleEvent(
        eventId = eventId,
        durationMillis = durationMillis,
        adUnit = adUnitId ?: requestContext?.adUnit?.unitId,
        sdkAdapter = adAdapter.dataCollector.common.adNetworkName,
        adAdapterId = adAdapter.adapterName,
        failReason = failReason,
        adInfo = if (includeAdInfo) { toAdInfoPayload(adAdapter.adInfo) } else { null },
        data = if (eventData == EMPTY_PAYLOAD) null else eventData
    )
}

fun encodeAdRequestContext(
    score: Double?,
    scoreAdjustmentFactor: Double?,
    floorPriceData: Map<String, Any?>?
): String? {
    // The active score is the product, e.g. score 2.0 with factor 0.5 gives aS 1.0, and it is
    // computed only when both inputs are present.
    val active = if (score != null && scoreAdjustmentFactor != null) score * scoreAdjustmentFactor else null

    // An empty floorPriceData map is skipped, and if no key was written the function returns null
    // before any encoding.
    val payload = buildMap<String, Any> {
        score?.let { put("s", it) }
        scoreAdjustmentFactor?.let { put("sAF", it) }
        active?.let { put("aS", it) }
        floorPriceData?.takeIf { it.isNotEmpty() }?.let { put("fPD", it) }
    }.takeIf { it.isNotEmpty() } ?: return null

    val encoded = runCatching { mapAdapter.toJson(payload) }

    encoded.exceptionOrNull()?.let { throwable ->
        Timber.internalTelemetry()
            .error(throwable, "[LifecycleTelemetry] failed to encode adp-ad-requested context")
    }

    return encoded.getOrNull()
}

fun resolveDurationMillis(requestContext: AdRequestContext): Long {
    // A non-positive lastUpdateTime falls back to renderTime, e.g. 0 yields renderTime while 150
    // yields 150.
    return requestContext.lastUpdateTime.takeIf { it > 0 } ?: requestContext.renderTime
}

fun toAdInfoPayload(adInfo: AdInfo?): LifecycleAdInfoPayload? {
    // A null adInfo yields null. The valuation name is lowercased, and converting the value to
    // Double can lose decimal precision.
    return adInfo?.let {
        LifecycleAdInfoPayload(
            valuationMethod = it.adImpressionValue?.valuationMethod?.name?.lowercase(),
            value = it.adImpressionValue?.value?.toDouble(),
            currency = it.adImpressionValue?.currency,
            adNetworkName = it.adNetworkName
        )
    }
}
}
