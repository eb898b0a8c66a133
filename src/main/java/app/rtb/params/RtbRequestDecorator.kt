/*
 * Adds device-side extras to an outgoing RTB request builder: it writes the operator code into the
 * device object and attaches a deviceDate extension to the first impression for each bidder whose
 * name has a certain prefix. Only request filling is supported; resolving a winner throws.
 */
package app.rtb.params

import android.content.Context
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import app.rtb.notification.BidData
import app.rtb.notification.RtbRequestBuilder
import app.rtb.notification.RtbResponse

internal class RtbRequestDecorator(
    private val rtbParameterProvider: RtbParameterProvider,
    private val context: Context,
    private val rtbBidderPayloadMap: Map<String, RtbBidderPayload>
) : RtbBidder {

    override fun getWinningContext(rtbResponse: RtbResponse?): BidData {
        throw UnsupportedOperationException()
    }

    override fun fillRequest(
        requestPayloadBuilder: RtbRequestBuilder,
        selectionId: Long?
    ): RtbRequestBuilder {
        // Runs before the impression check, so the device gets mccmnc even when there are no
        // impressions.
        rtbParameterProvider.getMccMnc(context)?.let {
            requestPayloadBuilder.getDevice()?.set("mccmnc", it)
        }

        val impressions = requestPayloadBuilder.getImpressions()
        if (impressions.isNullOrEmpty()) {
            return requestPayloadBuilder
        }

        val gameloftExtension = hashMapOf<String, Any>(
            "deviceDate" to rtbParameterProvider.currentDate
        )

        // Only the first impression is changed; every matching bidder shares one extension map
        // instance.
        if (impressions[0].extensionMap != null) {
            rtbBidderPayloadMap.keys.forEach { bidderName ->
                if (bidderName.startsWith("gameloft", ignoreCase = true)) {
                    impressions[0].extensionMap?.put(bidderName, gameloftExtension)
                }
            }
        } else {
            // Assigned even when no bidder matches, leaving an empty map in place of null.
            val extensionMap = mutableMapOf<String, Any>()
            rtbBidderPayloadMap.keys.forEach { bidderName ->
                if (bidderName.startsWith("gameloft", ignoreCase = true)) {
                    extensionMap[bidderName] = gameloftExtension
                }
            }
            impressions[0].extensionMap = extensionMap
        }

        return requestPayloadBuilder
    }

    companion object
}
