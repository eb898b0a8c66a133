package app.rtb.params

import android.content.Context
import ad.kind.AdService
import ads.errors.AdLoadErrorReason
import ads.errors.AdRequestError
import ads.mediation.AdType
import adformat.siriusLogger
import app.rtb.creative.CreativeSize
import app.rtb.creative.ScreenDensity
import app.rtb.notification.BidData
import app.rtb.notification.RtbRequestBuilder
import app.rtb.notification.RtbResponse
import app.bidders.applyChildDirectedFilter
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.GoogleBiddingRequestCache
import ads.vast.net.UserAgent
import privacy.PrivacyRegulation

/**
 * Adapter responsible for constructing RTB bid requests and processing
 * RTB responses for a single ad adapter instance.
 *
 * @param testMode Whether test mode is enabled for bid requests.
 * @param rtbParameterProvider Provides access to RTB configuration and parameters.
 * @param context Android context for resource access.
 * @param rtbAdapterPayload Payload containing adapter-specific data (bidders, impression types, etc).
 * @param creativeSize Size of the creative.
 * @param adType Ad type.
 * @param rtbBidderAdaptersList List of registered RtbBidder implementations.
 * @param rtbAdAdapterId Identifier for the ad adapter.
 * @param adAdapterFactoryImplementation Ad adapter factory implementation in use.
 */
class RtbBidderAdapter(
    private val testMode: Boolean,
    private val rtbParameterProvider: RtbParameterProvider,
    private val context: Context,
    private val rtbAdapterPayload: RtbAdapterPayload,
    private val creativeSize: CreativeSize,
    private val adType: AdType,
    private val rtbBidderAdaptersList: List<RtbBidder>,
    private val rtbAdAdapterId: String?,
    private val adAdapterFactoryImplementation: AdService?
) : RtbBidder {

    /**
     * Fills the RTB request payload with all necessary parameters for bidding.
     *
     * @param requestPayloadBuilder The builder for the RTB request payload.
     * @param selectionId Optional selection ID.
     * @return The updated RtbRequestBuilder.
     */
    override fun fillRequest(
        requestPayloadBuilder: RtbRequestBuilder,
        selectionId: Long?
    ): RtbRequestBuilder {
        // Throws if the payload has no bidder map; the filter and the response lookup below both
        // need it.
        val bidders = rtbAdapterPayload.bidders!!
        val ccpaConsentFlag = rtbParameterProvider.ccpaConsent

        // Only the filtered map feeds the GDPR and LGPD network ids below. A null CCPA consent
        // counts as false.
        val filteredBidders: Map<String, RtbBidderPayload> =
            bidders.applyChildDirectedFilter(ccpaConsentFlag == true)

        // Fill device, app, extension, and impression info
        requestPayloadBuilder.withTestMode(testMode)
            .withMaxExchangeTime(rtbParameterProvider.timeoutMillis)
            .withRequestId(rtbParameterProvider.sessionId)
            .withDevice(
                rtbParameterProvider.getScreenSizeType(context),
                rtbParameterProvider.resolveGdprFlag(),
                rtbParameterProvider.gdprFlag,
                rtbParameterProvider.getScreenWidth(context),
                rtbParameterProvider.getScreenHeight(context),
                rtbParameterProvider.getAppVersionCode(context),
                rtbParameterProvider.hardware,
                rtbParameterProvider.deviceKey,
                rtbParameterProvider.bidCount,
                rtbParameterProvider.language2,
                rtbParameterProvider.manufacturer,
                rtbParameterProvider.model,
                rtbParameterProvider.osName,
                rtbParameterProvider.osVersion,
                rtbParameterProvider.getUserAgent(context),
                rtbParameterProvider.getNetworkConnectionType(context),
                rtbParameterProvider.sdkConfigKey,
                ScreenDensity.of(context)
            )
            .withApp(
                rtbParameterProvider.getPackageName2(context),
                rtbParameterProvider.getAppNamespaceSuffix(context),
                rtbParameterProvider.getAppName(context),
                rtbParameterProvider.sdkName,
                rtbParameterProvider.sdkDomain,
                rtbParameterProvider.getAppVersionName(context)
            )
            .withExtension(
                rtbParameterProvider.optedInPurposes,
                rtbParameterProvider.userId,
                rtbParameterProvider.doNotSell,
                rtbParameterProvider.getPackageName2(context),
                rtbParameterProvider.sdkVersion,
                rtbParameterProvider.clientId,
                rtbParameterProvider.getBidderNetworkIds(
                    PrivacyRegulation.GDPR, filteredBidders
                ),
                rtbParameterProvider.getBidderNetworkIds(
                    PrivacyRegulation.LGPD, filteredBidders
                ),
                rtbParameterProvider.platform,
                selectionId,
                rtbParameterProvider.secondaryCreativeApis,
                rtbParameterProvider.primaryCreativeApis
            )
            .withImpression(
                rtbParameterProvider.schemaVersion,
                creativeSize,
                rtbParameterProvider.isFullscreenAdType(adType),
                rtbParameterProvider.isRewardedType(adType),
                rtbParameterProvider.buildPlacementKey(context, adType),
                rtbParameterProvider.buildOmMraidApiList(true == rtbAdapterPayload.isOmEnabled),
                rtbParameterProvider.maxImpressions,
                rtbParameterProvider.supportedMimeTypes,
                rtbParameterProvider.vastProtocols,
                rtbParameterProvider.omApiVersion,
                rtbParameterProvider.buildOmMraidApis(true == rtbAdapterPayload.isOmEnabled),
                @Suppress("UNCHECKED_CAST") (rtbParameterProvider.extensionMap as Map<String, Any>),
                rtbParameterProvider.bidFloor,
                rtbParameterProvider.isNotRewarded(adType),
                rtbParameterProvider.selectImpressionTypes(
                    rtbAdapterPayload.requestImpressionTypes, adType
                )
            )
            .withRegulations(
                rtbParameterProvider.jurisdictionZone,
                rtbParameterProvider.isPrivacyPassed,
                rtbParameterProvider.getUsPrivacyString(context)
            )
            .withUser(
                if (true == rtbAdapterPayload.isDataSharingAllowed) rtbParameterProvider.floorCentsOverride else null,
                if (true == rtbAdapterPayload.isDataSharingAllowed) rtbParameterProvider.purposeConsentString else null,
                rtbParameterProvider.getGdprConsentString(context)
            )
            .withOmid(
                true == rtbAdapterPayload.isOmEnabled,
                rtbParameterProvider.sdkName,
                rtbParameterProvider.getAppVersionName(context)
            )

        // Fill bidder-specific request parameters
        for (adapter in rtbBidderAdaptersList) {
            // Runs after the shared fields are set. Return values are ignored, so only changes
            // made to the passed builder take effect.
            adapter.fillRequest(
                requestPayloadBuilder,
                selectionId
            )
        }

        // Written last, after every bidder adapter, with consent read again from the provider. A
        // null consent becomes false.
        requestPayloadBuilder.withPrivacyFlags(
            rtbParameterProvider.ccpaConsent == true,
            rtbParameterProvider.isConsentMissing,
            rtbParameterProvider.gdprConsent == true
        )

        // Returns the same builder instance it was given.
        return requestPayloadBuilder
    }

    /**
     * Builds a targeting map from RTB response targeting and bid data.
     *
     * @param targeting Targeting data from the RTB response.
     * @param winningSeatBid The winning bid in the response.
     * @param auctionId Unique identifier for the auction.
     * @return Map of targeting and reporting keys.
     */
    private fun buildTargetingMap(
        targeting: Map<String, Any?>?,
        winningSeatBid: RtbResponseBody.SeatBid.Bid, auctionId: String?
    ): MutableMap<String, String?> {
        val targetingMap: MutableMap<String, String?> = HashMap<String, String?>()
        // A null targeting yields an empty map with no auctionId or winningBid.
        if (targeting == null) {
            return targetingMap
        }

        // Always set auctionId and winningBid
        targetingMap["auctionId"] = if (auctionId != null) auctionId else ""
        // The auctionId above falls back to an empty string when null. The price is stored through
        // toString.
        targetingMap["winningBid"] = winningSeatBid.price.toString()

        // Only copy targeting entries that exist (no "" fallback)
        if (targeting.containsKey("hb_bidder")) {
            // Left out when hb_bidder is absent; getWinningContext sets revenuePartner itself
            // afterwards.
            targetingMap["revenuePartner"] = targeting["hb_bidder"] as String
        }

        return targetingMap
    }

    /**
     * Extracts the winning bid context from the RTB response.
     *
     * @param rtbResponse The RTB response object.
     * @return BidData with winning bid info, or error state.
     */
    override fun getWinningContext(rtbResponse: RtbResponse?): BidData {
        siriusLogger.debug("getWinningContext() - Entry")

        // Any cached request id for this ad type is cleared before parsing, so a null or failed
        // response leaves none behind. It is cached again once adData is read.
        if (this.adAdapterFactoryImplementation == AdService.HB_LOADER) {
            GoogleBiddingRequestCache.removeRequestId(adType)
        }

        val bidData = BidData()

        // A missing response is reported as an internal error, not as no fill.
        if (rtbResponse == null) {
            siriusLogger.warn("getWinningContext() - Rtb response is null.")
            bidData.error = AdRequestError(
                AdLoadErrorReason.SDK_INTERNAL_ERROR,
                "Rtb response is null."
            )
            siriusLogger.debug("getWinningContext() - Exit")
            return bidData
        }

        // A response error is passed on to the caller unchanged.
        if (rtbResponse.error != null) {
            siriusLogger.warn("getWinningContext() - " + rtbResponse.error!!.errorMessage)
            bidData.error = rtbResponse.error
            siriusLogger.debug("getWinningContext() - Exit")
            return bidData
        }

        val adData = rtbResponse.adData
        // Once there is no error, adData must be present; a null value throws here.
        val seatBid = adData!!.seatBid
        val auctionId = rtbResponse.adData!!.id
        if (this.adAdapterFactoryImplementation == AdService.HB_LOADER) {
            GoogleBiddingRequestCache.cacheRequestId(adType, auctionId)
        }
        val placementId = rtbResponse.adData!!.bidId

        // Find the winning bid in the seat bid
        var emptySeat = false
        for (bid in seatBid) {
            // A seat with an empty bid list is skipped so later seats can still supply a bid.
            val bids = bid!!.bid
            if (bids.isEmpty()) {
                siriusLogger.warn("getWinningContext() - Missing bid in RTB response.")
                emptySeat = true
                continue
            }

            // Bids lacking ext, prebid, targeting or hb_bidder are skipped. The first bid that has
            // all of them and a known bidder payload wins.
            for (winningSeatBid in bids) {
                val ext = winningSeatBid!!.ext
                if (ext == null) continue
                val prebid = ext.prebid
                if (prebid == null) continue
                val targeting = prebid.targeting
                if (targeting == null) continue

                val biddingAdapter = targeting["hb_bidder"] as String?
                if (biddingAdapter == null) continue

                val targetingMap = this.buildTargetingMap(targeting, winningSeatBid, auctionId)
                // Sets the bidder name regardless of what buildTargetingMap stored.
                targetingMap["revenuePartner"] = biddingAdapter

                val lineItemId = targeting["hb_cache_id"] as String?
                val bidderPayload = rtbAdapterPayload.bidders!![biddingAdapter]
                // hb_bidder must name an entry in the unfiltered bidder map, otherwise the bid is
                // skipped.
                if (bidderPayload == null) continue

                // Keeps the BidData default expiry when the bid sets none; exp is in seconds from now.
                if (winningSeatBid.expDuration != null) {
                    bidData.expiresAt = System.currentTimeMillis() + winningSeatBid.expDuration * 1000L
                }

                bidData.price = winningSeatBid.price
                bidData.reportingKeys = targetingMap
                bidData.bidderName = rtbAdAdapterId
                bidData.placementId = placementId
                bidData.seatBid = bid
                bidData.bidderPayload = bidderPayload
                // The validity period is converted to milliseconds from now: a 30 s period gives
                // now + 30,000 ms. Throws if the period is unset.
                bidData.requestTimeMillis =
                    System.currentTimeMillis() + rtbAdapterPayload.hbValidPeriodSeconds!! * 1000
                bidData.lineItemId = lineItemId

                // Optional fields are copied only when present, so BidData keeps its own values
                // otherwise.
                if (prebid.notificationUrls != null) {
                    bidData.clickLinks = prebid.notificationUrls
                }

                bidData.rtbRequestId = auctionId
                bidData.addTrackingParams(targeting)
                bidData.mediaType = rtbParameterProvider.getAppVersionName(context)!!
                bidData.lossReason = rtbParameterProvider.sdkName
                bidData.campaignId = winningSeatBid.cId
                bidData.creativeId = winningSeatBid.crId
                bidData.revenuePartner = biddingAdapter

                // Requires both OM enabled in the payload and an api value of 7. The flag is only
                // ever set here, never cleared.
                if (true == rtbAdapterPayload.isOmEnabled &&
                    7 == winningSeatBid.api
                ) {
                    bidData.passedFilter = true
                }

                if (null != winningSeatBid.adm) {
                    bidData.adMarkup = winningSeatBid.adm
                }

                if (null != prebid.impressions) {
                    bidData.impressionLinks = prebid.impressions
                }

                bidData.adDomain = prebid.auctionData

                bidData.bidCurrency = UserAgent.getUserAgent(context)

                siriusLogger.debug("getWinningContext() - Exit")
                return bidData
            }
        }

        // Reached when seatBid is empty or no bid had complete prebid targeting naming a known
        // bidder. If a seat had no bids, the error says the bid is missing.
        siriusLogger.warn("getWinningContext() - Missing prebid data in RTB response.")
        bidData.error = AdRequestError(
            AdLoadErrorReason.NO_FILL,
            if (emptySeat) "Missing bid in RTB response." else "Missing prebid data in RTB response."
        )
        siriusLogger.debug("getWinningContext() - Exit")
        return bidData
    }

    companion object
}
