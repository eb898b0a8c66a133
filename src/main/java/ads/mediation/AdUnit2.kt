/*
 * Identifies an ad unit by its id and ad type, and provides two shared default units.
 */
package ads.mediation

class AdUnit2(val unitId: String, val adType: AdType) {
    companion object {
        @JvmField
        val DEFAULT_INTERSTITIAL = AdUnit2("default-interstitial", AdType.INTERSTITIAL)
        @JvmField
        val DEFAULT_BANNER = AdUnit2("default-banner", AdType.BANNER)
    }

    /**
     * Units are equal only when both id and type match, so one id under two types gives two
     * distinct units.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdUnit2) return false

        if (unitId != other.unitId) return false
        if (adType != other.adType) return false

        return true
    }

    /**
     * Hashes the same two fields as equals, in the same order.
     */
    override fun hashCode(): Int {
        var result = unitId.hashCode()
        result = 31 * result + adType.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdUnits(id=$unitId, type=$adType)"
    }

}
