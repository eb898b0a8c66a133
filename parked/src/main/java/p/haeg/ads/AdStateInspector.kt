/*
 * Reads private fields of an ad object by reflection: whether its interstitial unit state prints
 * as READY_TO_DISPLAY_PREBID, and its GAM ad unit id.
 */
package p.haeg.ads

object AdStateInspector {

    fun isReadyToDisplay(ad: Any): Boolean {
        val adUnitStateField = ad.javaClass.findField("interstitialAdUnitState")

        // False when the field is absent or holds null; the inner return leaves the whole function
        // with the comparison result.
        return adUnitStateField?.let {
            it.isAccessible = true
            (it.get(ad)?.toString()?.equals("READY_TO_DISPLAY_PREBID"))?.let { bool ->
                return bool
            }
        } ?: false
    }

    fun getGamAdUnitId(ad: Any): String? {
        return safeCall {
            val gamAdUnitIdField = ad.javaClass.findField("gamAdUnitId")
            gamAdUnitIdField.isAccessible = true
            gamAdUnitIdField.get(ad) as? String
        }
    }
}
