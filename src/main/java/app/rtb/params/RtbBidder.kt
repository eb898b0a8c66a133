package app.rtb.params

import app.rtb.notification.BidData
import app.rtb.notification.RtbRequestBuilder
import app.rtb.notification.RtbResponse

/**
 * Interface representing a generic RTB bidder.
 *
 * Implementations should extract bid decisions and fill request parameters
 * according to the bidder network's requirements.
 */
interface RtbBidder {
    /**
     * Fills request payload with necessary bidder-specific parameters.
     *
     * @param requestPayloadBuilder The builder for RTB request payload.
     * @param selectionId Optional selection identifier for the request.
     * @return The updated request builder.
     */
    fun fillRequest(requestPayloadBuilder: RtbRequestBuilder, selectionId: Long?): RtbRequestBuilder

    /**
     * Extracts winning bid context from the RTB response.
     *
     * @param rtbResponse The RTB response object.
     * @return BidData containing parsed bid information.
     */
    fun getWinningContext(rtbResponse: RtbResponse?): BidData
}
