/*
 * Parses banner network settings: after the base parse, it reads the "m_obj" child of the JSON
 * into mediatorObject, which is lateinit, so reading it before parse runs throws.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

class BannerNetworkParams(obj: JSONObject?) : BaseNetworkParams(obj, "banner") {

    override fun parse() {
        super.parse()
        parseMediatorObject()
    }

    lateinit var mediatorObject: RefGenericConfigAdNetworksDetails


    fun parseMediatorObject() {
        mediatorObject = RefGenericConfigAdNetworksDetails(jsonObject?.optJSONObject("m_obj"))
    }

}
