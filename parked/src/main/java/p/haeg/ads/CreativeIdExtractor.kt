/*
 * Reads an AdColony creative id from an ad object by reflection. The config's creative-id details
 * for the rewarded format are used to get a JSON object, and the id is taken from
 * info.metadata.raw_ad_creative_id. getAdType reports VIDEO or NORMAL from isVideo, which callers
 * set.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class CreativeIdExtractor(
    val reflectionId: AdObjectType,
    val config: AdColonyConfig,
) : AdAdapterBase<Any>() {

    private var data: String? = null
    private var creativeId: String = ""
    var isVideo = false

    override fun getData(): String? = data

    override fun getCreativeId(): String = creativeId

    override fun getNullExtra(): Nothing? = null

    override fun clearData() {
        data = null
    }

    override fun updateCreativeId(adView: WeakReference<Any>) {
        val adObject = adView.get() ?: return
        // The lookup is skipped only when an id is already held and data is non-null.
        if (creativeId.isNotBlank() && data != null) return

        val info = ReflectionJsonExtractor.extract(
            reflectionId,
            adObject,
            config.getCreativeIdDetails().getMe(),
            config.getCreativeIdDetails().getKeys(),
            config.getCreativeIdDetails().getActualMd(AdSdk.ADCOLONY, AdFormat.REWARDED)
        )

        val metadata = info?.optJSONObject("info")?.optJSONObject("metadata") ?: return
        // If metadata lacks the key, the empty default replaces any earlier id.
        val creativeId = metadata.optString("raw_ad_creative_id", "")

        this.creativeId = creativeId
    }

    override fun onReset() = Unit

    override fun getAdType(): AdContentFormat =
        if (isVideo) AdContentFormat.VIDEO else AdContentFormat.NORMAL
}
