/*
 * Reads one ad network's settings from a JSON config: the constructor selects the sub-object under
 * the given key, and initConfigs wraps its obj, wv, data, in_data and clk sections in typed
 * holders. Click-URL lookups fall back to built-in keys and a URL regex when the clk section gives
 * none.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import org.json.JSONObject

open class AdNetworkConfig(configData: JSONObject?, adKey: String?) :
    AdNetworkConfigBase(configData, adKey) {

    /**
     * Starts as an empty object, so the section readers get null sections when the key is absent;
     * optJSONObject leaves it null if the key maps to a non-object value.
     */
    var jsonData: JSONObject? = JSONObject()
    lateinit var obj: RefGenericConfigAdNetworksDetails
    lateinit var wv: RefGenericConfigAdNetworksDetails
    lateinit var data: RefStringConfigAdNetworksDetails
    lateinit var internalData: RefStringConfigAdNetworksDetails
    lateinit var clickUrl: RefJsonConfigAdNetworksDetails

    companion object {
        private val DEFAULT_CLICK_KEYS = arrayOf(
            "click_url",
            "targetUrl",
            "<CompanionClickThrough>"
        )

        val defaultClickKeys: Array<String>
            get() = DEFAULT_CLICK_KEYS
    }

    init {
        if (configData != null && configData.has(adKey)) {
            jsonData = configData.optJSONObject(adKey)
        }
        initConfigs()
    }

    /**
     * Called from the init block during construction, so an override runs before any subclass
     * property initializers; every lateinit field below is set here.
     */
    open fun initConfigs() {
        initObjConfig()
        initWvConfig()
        initDataConfig()
        initInternalDataConfig()
        initClickUrlConfig()
    }

    fun initObjConfig() {
        obj = RefGenericConfigAdNetworksDetails(jsonData?.optJSONObject("obj"))
    }

    fun initWvConfig() {
        wv = RefGenericConfigAdNetworksDetails(jsonData?.optJSONObject("wv"))
    }

    fun initDataConfig() {
        data = RefStringConfigAdNetworksDetails(jsonData?.optJSONObject("data"))
    }

    fun initInternalDataConfig() {
        internalData = RefStringConfigAdNetworksDetails(jsonData?.optJSONObject("in_data"))
    }

    fun initClickUrlConfig() {
        clickUrl = RefJsonConfigAdNetworksDetails(jsonData?.optJSONObject("clk"))
    }

    fun getClickUrlKeys(): Array<String> {
        val keys = clickUrl.keys
        // A missing or empty key list from the clk section yields the three default keys.
        return if (keys.isNullOrEmpty()) DEFAULT_CLICK_KEYS else keys
    }
    fun getClickUrlPattern(): String {
        val pattern = clickUrl.value
        // A blank pattern falls back to a regex matching http or https URLs up to a quote,
        // whitespace, '<' or backslash.
        return if (pattern.isNullOrBlank()) "https?://[^\"\\s<\\\\]+" else pattern
    }

}
