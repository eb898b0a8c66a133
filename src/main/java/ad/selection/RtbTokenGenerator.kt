/*
 * Collects RTB tokens for the bidders of one processor's bidding adapter. It reuses tokens already
 * in the given extension map. Otherwise it asks an unfiltered RtbInfoProvider adapter matched by
 * partner name. It returns partner-to-token pairs, or null when there are no bidders or no tokens.
 */
package ad.selection

import android.app.Activity
import ad.adapter.AdAdapter
import adformat.siriusLogger
import app.rtb.RtbBiddingSource
import app.rtb.RtbInfoProvider
import ads.selection2.AdSelectorProcessor

class RtbTokenGenerator {
    suspend fun getRtbImpressionExtension(
        activity: Activity,
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
        rtbImpressionExtension: Map<String, Any>
    ): Map<String, Any>? {
        // Maps adapter name to partner name, so the renderer ids below are looked up as adapter
        // names.
        val rtbProvidersInfo = ArrayList(adAdapters).associate { it.adapterName to it.partnerName }
        val rtbProviders = adAdapters
            .mapNotNull { adAdapter ->
                val rtbAdapter = adAdapter as? RtbInfoProvider

                // A non-null loader result marks the adapter as filtered for this unit, which
                // keeps it out of the token providers.
                val filter = adAdapter.createLoaderResult(processor.adUnit)
                siriusLogger.debug("[RTB] Active filter for ${adAdapter.adapterName} is ${filter?.reason}, is filtered = ${filter != null}")

                if (filter != null) null
                else if (rtbAdapter != null) adAdapter.partnerName to rtbAdapter else null
            }
            .toMap()

        // The cast throws if the processor's adapter is not an RtbBiddingSource. A null bidder map
        // returns null before any token is generated.
        val rtbBiddingSource = processor.adAdapter as RtbBiddingSource
        val bidders = rtbBiddingSource.getBidders2() ?: return null

        return bidders.mapNotNull { (partnerName, bidder) ->
            rtbImpressionExtension[partnerName]?.let { token ->
                siriusLogger.debug("[RTB] Token for $partnerName was already generated for this selection. Using existing: ${token.toString().take(30)}...")
                return@mapNotNull partnerName to token
            }

            // Without a network id, use the partner of the first renderer that belongs to a known adapter
            val rtbProviderName = bidder.networkId
                ?: bidder.rendererIds?.firstNotNullOfOrNull { rtbProvidersInfo[it] }
            // The provider's result map is read under rtbProviderName. A missing name, provider or
            // entry leaves this bidder out of the result.
            val token = rtbProviderName?.let { rtbProviders[it] }?.also {
                siriusLogger.debug("[RTB] Calling token generation method for $partnerName ")
            }?.getRtbInfo(activity)?.get(rtbProviderName)
            token?.also {
                siriusLogger.debug("[RTB] Token for $partnerName generated. Value: ${it.toString().take(30)}...")
            }?.let { partnerName to it }
        }.toMap().takeIf { it.isNotEmpty() }
    }
}
