/*
 * Binds the AdMob format base to the "native" key for an optional ad JSON object.
 */
package p.haeg.ads

import org.json.JSONObject

internal class AdMobNativeFormat(
    adMobObj: JSONObject?,
) : AdMobFormatBase(
    adObj = adMobObj, FORMAT
) {
    companion object {
        private const val FORMAT = "native"
    }
}
