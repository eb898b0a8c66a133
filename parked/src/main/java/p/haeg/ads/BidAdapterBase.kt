/*
 * Holds the bid state that Prebid-based adapters share: the Prebid config loaded at construction,
 * and the markup, parsed data and creative fields that are filled in once a bid is applied.
 * fetchBidResponse gets a raw response string through the factory, using the configured url
 * details. parseWelvaTia sorts a markup string into VAST, JSON or MRAID storage. The bundle and
 * uncacheable helpers read single values from Prebid objects, using the bundle details of the same
 * config.
 */
package p.haeg.ads

import android.os.Bundle
import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject
import org.prebid.mobile.rendering.networking.BaseNetworkTask
import java.lang.ref.WeakReference

internal abstract class BidAdapterBase(val adNetworkParams: AdNetworkParams) : AdInstance<Any> {
    var prebidConfig: AdNetworkConfig? = null
        private set
    var mraidMarkup: String? = null
    var vastXml: String? = null
    var jsonData: JSONObject? = null
    var bidInfo: HeaderBiddingProperties? = null

    var creativeId: String = ""
    var creativeType: AdContentFormat = AdContentFormat.UNKNOWN
    var adDataType: AdDataType = AdDataType.UNKNOWN

    override fun getData(): JSONObject? {
        return jsonData
    }

    override fun headerBiddingProperties(): HeaderBiddingProperties? {
        return super.headerBiddingProperties()
    }

    /**
     * This runs after the property initializers above, so prebidConfig's own null initializer
     * cannot reset the loaded config, and subclasses see it already set.
     */
    init {
        loadPrebidConfig()
    }

    open fun isJsonType(): Boolean = adDataType == AdDataType.JSON
    open fun isVastType(): Boolean = adDataType == AdDataType.VAST

    private fun loadPrebidConfig() {
        // The cast throws if the provider returns anything but a PrebidBaseConfig, which makes
        // construction fail.
        prebidConfig = (ConfigProvider.getInstance().getConfig(
            adNetworkParams.config().networkName(),
            adNetworkParams.config().sdkName()
        ) as PrebidBaseConfig).prebidConfig
    }

    fun fetchBidResponse(adView: WeakReference<Any>): String? {
        val task = EndCardDialogFactory.create(
            AdObjectType.PREBID_STRING,
            BaseNetworkTask::class.java,
            adView.get(),
            prebidConfig?.urlDetails()?.md
        )
        return task?.get()?.responseString
    }

    fun parseWelvaTia(e: String?) {
        if (e != null) {
            try {
                when {
                    // Classification goes by prefix alone: text starting with <?xml is VAST video,
                    // text starting with { is JSON, and anything else is kept as MRAID markup.
                    e.startsWith("<?xml") -> {
                        adDataType = AdDataType.VAST
                        vastXml = e
                        creativeType = AdContentFormat.VIDEO
                    }

                    e.startsWith("{") -> {
                        // The type is set before parsing, so if parsing throws, adDataType stays
                        // JSON while creativeType and jsonData keep their earlier values.
                        adDataType = AdDataType.JSON
                        jsonData = JSONObject(e)
                        creativeType = AdContentFormat.NORMAL
                    }

                    else -> {
                        adDataType = AdDataType.MRAID
                        mraidMarkup = e
                        creativeType = AdContentFormat.HTML
                    }
                }
            } catch (e1: Exception) {
                // Markup that cannot be parsed is ignored
            }
        }
    }

    fun getPrebidBundleString(prebidData: Any, key: String): String? {
        val bundle = EndCardDialogFactory.create(
            AdObjectType.PREBID_UUID_BUNDLE,
            Bundle::class.java,
            prebidData,
            prebidConfig?.bundleDetails()?.md
        )
        return bundle?.getString(key)
    }

    fun getUncacheableValue(prebidData: Any, key: String): String? {
        return AdRequestClient.request(
            AdObjectType.UNCACHEABLE,
            prebidData,
            key,
            prebidConfig?.bundleDetails()?.md
        )?.value()?.let {
            (it as? Map<*, *>)?.toList()?.firstOrNull()?.second as? String
        }
    }
}
