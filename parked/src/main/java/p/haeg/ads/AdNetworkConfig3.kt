/*
 * Extends the format config so init also builds network details from the "m_obj" child of the ad
 * JSON; adNetworkDetails stays null until then.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

internal open class AdNetworkConfig3(
    adMobObj: JSONObject?,
    format: String,
) : AdMobFormatBase(adMobObj, format) {

    var adNetworkDetails: RefGenericConfigAdNetworksDetails? = null
        private set

    override fun init() {
        super.init()
        loadDetails()
    }

    fun loadDetails() {
        // A missing "m_obj" makes optJSONObject pass null to the details constructor.
        adNetworkDetails = RefGenericConfigAdNetworksDetails(adMobObj.optJSONObject("m_obj"))
    }
}
