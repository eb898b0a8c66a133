package p.haeg.ads

/**
 * Struct like holder of information related to Header Bidding.
 *
 * All properties are nullable
 *
 * @property biddingName - name of the bidding framework being used by ad network
 * @property vendorName - name of the vendor of the bidding network
 * @property cpm - double representing CPM
 * @property currency - currency of the ad network
 * @property creativeId - creative id of the ad network
 *
 */
data class HeaderBiddingProperties(
    val biddingName: String? = null,
    val vendorName: String? = null,
    val cpm: Double? = null,
    val currency: String? = null,
    val creativeId: String? = null
)
