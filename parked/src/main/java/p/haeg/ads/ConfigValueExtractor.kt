/*
 * Pulls two values from an ad using the AdMob config, which is loaded at construction and reloaded
 * on onReset. updateCreativeId fills cachedValue once. A non-blank redirect from scarRedirectData
 * wins; otherwise a configured field of a JSON object read from the ad by reflection is used.
 * getFormattedValue formats cachedValue. extractValue separately fills extractedValue through
 * findValue and a regex, and getCreativeId returns it, so the id stays empty until extractValue
 * succeeds. clearData resets cachedValue and the redirect holder but not extractedValue.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import java.util.regex.Pattern

class ConfigValueExtractor(
    val mediatorSdk: AdSdk,
    val adFormat: AdFormat,
    val objectRefId: AdObjectType,
    var scarRedirectData: BidResultHolder?
) : AdAdapterBase<Any>() {

    var adConfig: AdConfigData? = null
    var cachedValue: String? = null
    var extractedValue = ""

    init {
        loadConfig()
    }

    override fun updateCreativeId(adView: WeakReference<Any>) {
        // Once a non-blank value is cached, later calls do nothing until clearData.
        if (!cachedValue.isNullOrBlank()) return

        val redirectValue = scarRedirectData
            ?.getRedirectData()
            ?.takeUnless { it.isBlank() }

        if (redirectValue != null) {
            cachedValue = redirectValue
            return
        }

        adConfig?.getRefJsonDetails()?.let { config ->
            val value = ReflectionJsonExtractor.extract(
                objectRefId,
                adView.get(),
                config.getMe(),
                config.getKeys(),
                config.getActualMd(mediatorSdk, adFormat)
            )
            // An empty field is stored as null, so the next call tries again.
            cachedValue = value?.optString(config.getValue())?.takeIf { it.isNotEmpty() }
        }
    }

    override fun extractValue(objectToSearchIn: Any?): String {
        // Searched only while blank, so the first non-empty result is kept for good.
        if (extractedValue.isBlank()) {
            adConfig?.findValue(objectToSearchIn, mediatorSdk, adFormat)?.let {
                extractedValue = extractByRegex(it) ?: ""
            }
        }
        return extractedValue
    }

    fun extractByRegex(from: String): String? {
        val regEx = adConfig?.getRefStringDetails()?.getReg() ?: return null
        val p = Pattern.compile(regEx)

        var tries = 0
        // Each miss repeats find on the same input, up to 11 passes; a hit always returns or
        // breaks.
        while (tries <= 10) {
            if (!p.matcher(from).find()) {
                tries++
                continue
            }
            val m = p.matcher(from)
            if (m.find()) {
                val nString = m.group(0)
                if (nString != null) {
                    // Value after the first "=" of the first match
                    return nString.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().getOrNull(1)
                }
            }
            break
        }

        return null
    }

    override fun getFormattedValue(): String? =
        AdStringUtils.format(cachedValue)

    override fun clearData() {
        scarRedirectData?.release()
        scarRedirectData = null
        cachedValue = null
    }

    override fun getData(): Void? = null

    override fun getDataType(): AdDataType = AdDataType.MRAID

    override fun getAdType(): AdContentFormat = AdContentFormat.HTML

    fun loadConfig() {
        // The plain as-cast throws when the AdMob config is missing or of another type, so the
        // constructor fails too.
        adConfig = AdManagerRegistry.getInstance().getAdNetworkConfig(AdSdk.ADMOB, adFormat) as AdConfigData
    }

    override fun onReset() {
        loadConfig()
    }

    override fun getCreativeId(): String = extractedValue

}
