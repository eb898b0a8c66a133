/*
 * Holds the IBA decision, an optional rejection reason and a private info map.
 */
package privacy

class IbaConsent(val isIbaAllowed: Boolean, val ibaRejectionReason: String?, private val infoMap: Map<String, String>) {

    companion object
}
