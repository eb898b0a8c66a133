/*
 * Holds one ad's creative and sorts it into HTML (MRAID), VAST video or JSON content, based on the
 * network properties it is built with. parseWelvaTia does the work once, guarded by an atomic
 * flag. It fills one content field and sets contentType and contentFormat. For content types other
 * than MRAID, VAST and UNKNOWN, it also reads the first bid of the first seatbid as a bid response
 * and builds bidInfo from that bid's ext. The getters return whatever the parse stored. clear
 * drops the content but leaves the flag set, so a later parse call returns early and does not
 * refill it.
 */
package p.haeg.ads

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.adformat.AdDataType

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class AdQualityAdData(private val adProperties: AdQualityAdNetworkProperties) :
    AdAdapterBase<Any>() {

    override var bidInfo: HeaderBiddingProperties? = null
        private set

    override var contentType: AdDataType = AdDataType.MRAID
        private set

    override var contentFormat: AdContentFormat = AdContentFormat.HTML
        private set

    override val creativeId: String
        get() = adProperties.creativeId

    private var htmlContent: String? = null
    private var jsonData: JSONObject? = null
    private var vastContent: String? = null
    /**
     * Set only after a parse succeeds, so an exception in the JSON branch leaves it false and the
     * next call tries again.
     */
    private val isDataParsed = AtomicBoolean(false)
    private var data: JSONObject? = null

    override fun getHtmlContent(): String? {
        return htmlContent
    }

    override fun getVastContent(): String? {
        return vastContent
    }

    override fun clear() {
        data = null
        jsonData = null
        htmlContent = null
        vastContent = null
    }

    override fun onRelease() {
        // No-op
    }

    override fun getData(): JSONObject? {
        return jsonData
    }

    override fun parseWelvaTia(adView: WeakReference<Any>) {
        if (isDataParsed.get()) return

        when (adProperties.contentType) {
            AdDataType.MRAID -> {
                htmlContent = adProperties.content
                contentType = AdDataType.MRAID
                contentFormat = AdContentFormat.HTML
                isDataParsed.set(true)
                return
            }

            AdDataType.VAST -> {
                vastContent = adProperties.content
                contentType = AdDataType.VAST
                contentFormat = AdContentFormat.VIDEO
                isDataParsed.set(true)
                return
            }

            // Marks the data as parsed without storing content, so every getter returns null and
            // the type and format keep their previous values.
            AdDataType.UNKNOWN -> {
                isDataParsed.set(true)
                return
            }

            else -> {
                try {
                    data = JSONObject(adProperties.content)
                    // getJSONArray and getString throw if seatbid, bid or adm is missing; the
                    // catch below handles that.
                    val admString = data
                        ?.getJSONArray("seatbid")
                        ?.getJSONObject(0)
                        ?.getJSONArray("bid")
                        ?.getJSONObject(0)
                        ?.getString("adm")

                    // The VAST check ignores case and leading whitespace and accepts an XML
                    // declaration before the VAST tag; other markup falls through to HTML.
                    if (admString?.startsWith("{") == true) {
                        // An adm starting with "{" is itself JSON, for example a native payload,
                        // and becomes JSON data with NORMAL format.
                        jsonData = JSONObject(admString)
                        contentType = AdDataType.JSON
                        contentFormat = AdContentFormat.NORMAL
                    } else if (admString?.trimStart()?.let {
                            it.startsWith("<vast", ignoreCase = true) ||
                                (it.startsWith("<?xml", ignoreCase = true) &&
                                    it.contains("<vast", ignoreCase = true))
                        } == true) {
                        vastContent = admString
                        contentType = AdDataType.VAST
                        contentFormat = AdContentFormat.VIDEO
                    } else {
                        htmlContent = admString
                        contentType = AdDataType.MRAID
                        contentFormat = AdContentFormat.HTML
                    }

                    // A missing "ext" leaves bidInfo unset and does not fail the parse.
                    parseBidInfo(data)

                    isDataParsed.set(true)
                    return
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                    return
                }
            }
        }
    }

    /**
     * The path up to the bid must already have parsed in parseWelvaTia; only ext is optional.
     */
    private fun parseBidInfo(data: JSONObject?) {
        val ext = data
            ?.getJSONArray("seatbid")
            ?.getJSONObject(0)
            ?.getJSONArray("bid")
            ?.getJSONObject(0)
            ?.optJSONObject("ext") ?: return

        var cpm = 0.0
        try {
            cpm = ext.optJSONObject("bidder")
                ?.optJSONObject("bid_prices")
                ?.optJSONObject("publisher")
                ?.optString("price")
                ?.toDouble() ?: 0.0
        } catch (ex: Exception) {
            ErrorLogger.log(ex)
        }

        // optString yields "" rather than null when hb_bidder alone is missing; the value is null
        // only if prebid or targeting is absent. currency below behaves the same way.
        val biddingName = ext.optJSONObject("prebid")
            ?.optJSONObject("targeting")
            ?.optString("hb_bidder")

        val networkName = adProperties.adNetwork.displayName

        val currency = ext.optJSONObject("bidder")
            ?.optJSONObject("bid_prices")
            ?.optJSONObject("publisher")
            ?.optString("currency")

        bidInfo = HeaderBiddingProperties(
            bidInfo = biddingName,
            adNetwork = networkName,
            cpm = cpm,
            currency = currency,
            creativeId = adProperties.creativeId,
        )
    }
}
