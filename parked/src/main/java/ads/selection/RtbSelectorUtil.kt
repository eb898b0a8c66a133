/*
 * Collects RTB tokens for one processor's bidder payloads, keyed by payload key. A token already
 * present in rtbImpressionExtension is reused. Otherwise the payload is matched to a network
 * through its networkId, or through the first renderer id found among adapter unit ids, and that
 * network's unfiltered token provider generates the token. Returns null when no token is
 * collected.
 */
package ads.selection

import android.app.Activity
import ad.pipeline.AdProcessor
import ads.adapter.AdAdapter
import ads.format.SiriusLogs
import androidx.annotation.RestrictTo
import app.rtb.RtbBidderProvider
import app.rtb.RtbTokenProvider

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class RtbSelectorUtil {
    /**
     * processor.adapter must be an RtbBidderProvider, or the cast throws ClassCastException.
     * generateTokens runs once for each payload lacking a token, even when several payloads share
     * a network.
     */
    suspend fun getRtbImpressionExtension(
        activity: Activity,
        processor: AdProcessor,
        adAdapters: List<AdAdapter>,
        rtbImpressionExtension: Map<String, Any>
    ): Map<String, Any>? {
        val rendererIdToAdMap = adAdapters.associate { it.adUnitId to it.networkName }
        // Only token providers without an active filter for this ad unit take part
        val rtbTokenMap = adAdapters.mapNotNull {
            (it as? RtbTokenProvider).takeIf { _ ->
                val filterResult = it.createAdapterFor(processor.adUnit)
                SiriusLogs.logger.debug("[RTB] Active filter for ${it.adUnitId} is ${filterResult?.reason}, is filtered = ${filterResult != null}")
                filterResult == null
            }?.let { adapter ->
                it.networkName to adapter
            }
        }.toMap()
        val tokens = (processor.adapter as RtbBidderProvider).bidderPayloads?.mapNotNull {
            rtbImpressionExtension[it.key]?.let { token ->
                SiriusLogs.logger.debug("[RTB] Token for ${it.key} was already generated for this selection. Using existing: ${token.toString().take(30)}...")
                return@mapNotNull it.key to token
            }
            // rendererIds are looked up against adapter adUnitIds, and a match yields that
            // adapter's networkName.
            val networkId = it.value.networkId ?: it.value.rendererIds?.firstNotNullOfOrNull { rendererId -> rendererIdToAdMap[rendererId] }
            val token = networkId?.let { nId ->
                val rtbTokenProvider = rtbTokenMap[nId] ?: return@let null
                SiriusLogs.logger.debug("[RTB] Calling token generation method for ${it.key} ")
                rtbTokenProvider.generateTokens(activity)?.get(nId)
            } ?: return@mapNotNull null
            SiriusLogs.logger.debug("[RTB] Token for ${it.key} generated. Value: ${token.toString().take(30)}...")
            it.key to token
        }?.toMap()
        return tokens.takeIf { !it.isNullOrEmpty() }
    }
}
