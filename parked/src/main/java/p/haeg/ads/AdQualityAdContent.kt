/*
 * Turns one set of ad network properties into renderable ad content and exposes it through the
 * adapter getters. parseContent does its work only once per instance. It stores MRAID or VAST
 * content directly. For any other declared type, it parses a JSON bid response: the adm field
 * decides the content and render type, and the ext object supplies header-bidding info through
 * parseTargeting. Until parsing succeeds, the getters return null content with the MRAID/HTML
 * defaults.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Represents ad content extracted from [AdQualityAdNetworkProperties].
 *
 * @property adQualityAdNetworkProperties The properties the content is parsed from.
 */
class AdQualityAdContent(
    val adQualityAdNetworkProperties: AdQualityAdNetworkProperties
) : AdAdapterBase<Any>() {

    /**
     * Holds the whole parsed bid response; only the JSON fallback branch of parseContent sets it.
     */
    private var rootJson: JSONObject? = null
    private var dataJson: JSONObject? = null
    private var mraidContent: String? = null
    private var vastContent: String? = null
    private var bidInfo: HeaderBiddingProperties? = null
    /**
     * These defaults are what getContentType and getRenderType report before parsing, and after a
     * declared UNKNOWN type.
     */
    private var contentType: AdDataType = AdDataType.MRAID
    private var renderType: AdContentFormat = AdContentFormat.HTML

    /**
     * Set only after a branch finishes, so a failed JSON parse leaves it false and a later
     * parseContent call tries again.
     */
    private val loaded = AtomicBoolean(false)

    override fun getBidInfo(): HeaderBiddingProperties? = bidInfo
    override fun clearDelivery() {  }

    override fun getContentType() = contentType
    override fun getRenderType() = renderType
    override fun getCreativeId() = adQualityAdNetworkProperties.creativeId

    override fun getMraidContent() = mraidContent
    override fun getVastContent() = vastContent
    /**
     * Only the content and JSON are dropped; bidInfo, the content and render types and the loaded
     * flag keep their values.
     */
    override fun clearContent() {
        dataJson = null
        rootJson = null
        mraidContent = null
        vastContent = null
    }

    override fun getData() = dataJson

    override fun parseContent(adView: WeakReference<Any>) {
        if (loaded.get()) return
        when (adQualityAdNetworkProperties.contentType) {
            AdDataType.MRAID -> {
                mraidContent = adQualityAdNetworkProperties.content
                contentType = AdDataType.MRAID
                renderType = AdContentFormat.HTML
                loaded.set(true)
            }

            AdDataType.VAST -> {
                vastContent = adQualityAdNetworkProperties.content
                contentType = AdDataType.VAST
                renderType = AdContentFormat.VIDEO
                loaded.set(true)
            }

            // UNKNOWN counts as loaded but stores nothing, so the content getters stay null.
            AdDataType.UNKNOWN -> loaded.set(true)

            else -> {
                // rootJson is assigned before parseTargeting and adm are read, so it stays set if
                // a later step throws.
                try {
                    rootJson = JSONObject(adQualityAdNetworkProperties.content)
                    parseTargeting(rootJson?.optJSONObject("ext"))
                    val adm = rootJson?.optString("adm")?.trim()

                    // Order matters: a leading brace wins over VAST detection, and anything else
                    // falls back to MRAID. For example, adm " {\"a\":1}" trims to "{\"a\":1}" and
                    // becomes JSON with NORMAL rendering.
                    when {
                        adm?.startsWith("{") == true -> {
                            dataJson = JSONObject(adm)
                            contentType = AdDataType.JSON
                            renderType = AdContentFormat.NORMAL
                        }

                        adm != null && VastUtils.isVastXml(adm) -> {
                            vastContent = adm
                            contentType = AdDataType.VAST
                            renderType = AdContentFormat.VIDEO
                        }

                        else -> {
                            mraidContent = adm
                            contentType = AdDataType.MRAID
                            renderType = AdContentFormat.HTML
                        }
                    }
                    loaded.set(true)
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }
        }
    }

    /**
     * Reads ext.targeting and maps hb_bidder to bidseat, hb_pb to cpm, ext.origbidcur to
     * origbidcur (empty when ext is null) and the creative id to bidImpId; without a targeting
     * object, bidInfo is left unchanged.
     */
    fun parseTargeting(jsonData: JSONObject?) = ClassLookup.runSafely {
        val origBidCur = jsonData?.optString("origbidcur") ?: ""

        val targeting = jsonData?.let {
            ClassLookup.getSafely<JSONObject>(it, "targeting")
        }

        targeting?.also {
            bidInfo = HeaderBiddingProperties(
                bidseat = it.optString("hb_bidder"),
                code = "sampleco",
                cpm = it.optDouble("hb_pb"),
                origbidcur = origBidCur,
                bidImpId = adQualityAdNetworkProperties.creativeId,
            )
        }
    }

}
