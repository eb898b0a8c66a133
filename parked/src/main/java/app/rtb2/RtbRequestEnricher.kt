/*
 * Adds device-specific fields to an outgoing bid request using values from RtbParameterProvider:
 * the carrier code goes into the custom params, and a device-date extension is attached to the
 * first impression for each bidder whose key matches a fixed substring. Only enrichment is
 * supported; parseResponse always throws.
 */
package app.rtb2

import android.content.Context
import androidx.annotation.RestrictTo
import app.bidding.rtb.BidResponseData
import app.bidding.rtb.BidResult
import app.bidding.rtb.CustomParamsHolder
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class RtbRequestEnricher(
    private val rtbParameterProvider: RtbParameterProvider,
    private val context: Context,
    private val rtbBidderPayloadMap: Map<String, RtbBidderPayload>,
) : RtbBidder {
    override fun parseResponse(rtbResponse: BidResult?): BidResponseData {
        throw UnsupportedOperationException()
    }

    override fun enrichRequest(
        requestPayloadBuilder: CustomParamsHolder,
        selectionId: Long?,
    ): CustomParamsHolder {
        // Skipped when no operator code is available, and also when customParams is null.
        rtbParameterProvider.getMccMnc(context)?.let { mccMnc ->
            requestPayloadBuilder.customParams?.put("mccmnc", mccMnc)
        }

        // Only the first impression receives the extension; a null or empty list is left
        // unchanged.
        requestPayloadBuilder.impressions?.let {
            if (it.isNotEmpty()) {
                // Built once and shared as the same map instance by every matched bidder.
                val gameloftExtension =
                    hashMapOf(
                        "deviceDate" to rtbParameterProvider.currentDate,
                    )

                // An existing extension map is updated in place so its other entries survive;
                // otherwise a new map holding only the matched bidders replaces the null.
                if (it[0].extensionMap != null) {
                    rtbBidderPayloadMap
                        .filter {
                            // Bidders are matched by a case-insensitive substring test on their
                            // key.
                            it.key.contains("gameloft", ignoreCase = true)
                        }.forEach { (bidder) ->
                            it[0].extensionMap?.put(bidder, gameloftExtension)
                        }
                } else {
                    val bidderExtensionMap = mutableMapOf<String, Any>()

                    rtbBidderPayloadMap
                        .filter {
                            it.key.contains("gameloft", ignoreCase = true)
                        }.forEach { (bidder) ->
                            bidderExtensionMap[bidder] = gameloftExtension
                        }

                    it[0].extensionMap = bidderExtensionMap
                }
            }
        }
        return requestPayloadBuilder
    }

    internal companion object
}
