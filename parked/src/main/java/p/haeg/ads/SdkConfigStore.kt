/*
 * Stores the SDK configuration JSON, using the file and key names passed to the repository for
 * persistence. decodeConfig unwraps the URL-encoded "json" field of a response and records version
 * strings. loadConfig parses either the given JSON or the persisted copy into config, and an empty
 * object means no config. getAdSdkConfig and getMediationConfig read the per-SDK entries under
 * "adSdks" and "mediations", keyed by the SDK's lower-case name. isUpdateDue compares the stored
 * last-update time with the config TTL.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk

import java.net.URLDecoder

import org.json.JSONException
import org.json.JSONObject

internal class SdkConfigStore :
    BaseConfigStore(SdkConfigRepository("sdk_c.json", "sdk_c_last_update", "ge_sdk_c_exist")), ConfigSource {

    private var config: JSONObject = JSONObject()

    override val refreshIntervalMs: Long
        get() = 0L

    override fun decodeConfig(encodedJsonString: String): String {
        // Example: {"json":"%7B%22a%22%3A1%7D"} decodes to {"a":1}. Input that is not a JSON
        // object throws JSONException from the constructor.
        val decodedData = JSONObject(encodedJsonString).optString("json", "")
        if (decodedData.isNotEmpty()) {
            return URLDecoder.decode(decodedData, "utf-8").also {
                KeyValueStore.getInstance().putString("sdk_last_version", "2.41.0")
                KeyValueStore.getInstance().putString("p_last_version", VersionProvider.getCurrentVersion())
            }
        } else {
            // An absent or empty "json" field also ends in an exception, so no version strings are
            // written.
            throw Exception("Can not decode SDKConfig, something is wrong with config [$encodedJsonString] or with key [json]")
        }
    }

    override fun onConfigDecoded(decodedData: String) {

    }

    override fun isValidJson(decodedData: String): Boolean {
        return try {
            JSONObject(decodedData)
            true
        } catch (_: JSONException) {
            false
        }

    }

    override fun loadConfig(json: String?) {
        // Null or empty input falls back to the stored copy only when the exists flag is true.
        // Otherwise the method returns and config keeps its earlier value.
        val safeJson = json?.takeIf { it.isNotEmpty() } ?: run {
            if (KeyValueStore.getInstance().getBoolean("ge_sdk_c_exist", false)) {
                KeyValueStore.getInstance().getString("sdk_c.json", "ge_sdk_c_exist")
            } else {
                return
            }
        }
        if (safeJson.isEmpty()) return
        config = try {
            JSONObject(safeJson)
        } catch (je: JSONException) {
            KeyValueStore.getInstance().remove("ge_sdk_c_exist")
            KeyValueStore.getInstance().remove("sdk_c_last_update")
            JSONObject().apply {
                ErrorLogger.log(je)
            }
        }
    }

    override fun getConfigJson(): JSONObject {
        return config
    }

    override fun hasConfig(): Boolean {
        return config.length() > 0
    }

    override fun onConfigCleared() {
    }

    override val endpoint: EndPoint<Any>
        get() {
            // Created lazily on first access and reused after that.
            if (getCurrentEndPoint() == null) {
                setCurrentEndPoint(SdkConfigEndPoint(AdSdkError(false), Any::class.java, null))
            }
            return getCurrentEndPoint() as SdkConfigEndPoint<Any>
        }

    override val isEndpointReady: Boolean
        get() = (endpoint as? SdkConfigEndPoint<*>)?.isReady() ?: false

    override val isUpdateDue: Boolean
        get() {
            // Example: last update 1,000,000 ms, TTL 3,600,000 ms, now 4,600,000 ms gives
            // 3,600,000 ≥ 3,600,000, so an update is due.
            val lastUpdateMs = KeyValueStore.getInstance().getLong("sdk_c_last_update", 0L)
            val configTtlMs = SdkConfigHolder.getSdkConfig().getConfigTtlMs()
            return System.currentTimeMillis() - lastUpdateMs >= configTtlMs
        }

    override val isConfigEnabled: Boolean
        get() = getEnabledFlag().get()

    override fun disableConfig() {
        getEnabledFlag().set(false)
    }

    fun getAdSdkConfig(adSdk: AdSdk): JSONObject? {
        return try {
            // If "adSdks" exists but is not an object, getJSONObject throws; the error is logged
            // and null is returned. A missing SDK entry also gives null.
            if (config.has("adSdks")) {
                config.getJSONObject("adSdks").optJSONObject(adSdk.lowerCaseName)
            } else
                null
        } catch (e: JSONException) {
            ErrorLogger.log(e)
            null
        }

    }

    fun getMediationConfig(adSdk: AdSdk): JSONObject? {
        return try {
            // Same lookup as getAdSdkConfig, under the "mediations" section.
            if (config.has("mediations")) {
                config.getJSONObject("mediations").optJSONObject(adSdk.lowerCaseName)
            } else
                null
        } catch (e: JSONException) {
            ErrorLogger.log(e)
            null
        }
    }
}
