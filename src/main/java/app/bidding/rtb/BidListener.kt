/*
 * Callback pair that reports a bid outcome as a string, one method for success and one for error.
 */
package app.bidding.rtb

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface BidListener {
  fun onBidReady(result: String)
  fun onBidError(result: String)
}
