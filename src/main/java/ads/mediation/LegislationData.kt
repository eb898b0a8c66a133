/*
 * Bundles the privacy inputs for an ad request into one value that is compared field by field.
 */
package ads.mediation

import privacy.PrivacyCheckResult

/**
 * All four fields are private, so outside code sees them only through equality, hashCode and
 * toString.
 */
class LegislationData(
    private val isIbaAdapter: Boolean,
    private val hasPassedAgeGate: PrivacyCheckResult,
    private val isChildDirected: Boolean,
    private val hasIbaConsent: Boolean
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LegislationData) return false

        if (isIbaAdapter != other.isIbaAdapter) return false
        // hasPassedAgeGate is a PrivacyCheckResult rather than a Boolean, so the equals method of
        // that type decides this check.
        if (hasPassedAgeGate != other.hasPassedAgeGate) return false
        if (isChildDirected != other.isChildDirected) return false
        if (hasIbaConsent != other.hasIbaConsent) return false

        return true
    }

    /**
     * Combines the fields in the order equals checks them, so equal values hash alike.
     */
    override fun hashCode(): Int {
        var result = isIbaAdapter.hashCode()
        result = 31 * result + hasPassedAgeGate.hashCode()
        result = 31 * result + isChildDirected.hashCode()
        result = 31 * result + hasIbaConsent.hashCode()
        return result
    }

    override fun toString(): String {
        return "LegislationData(isIbaAdapter=$isIbaAdapter, hasPassedAgeGate=$hasPassedAgeGate, " +
               "isChildDirected=$isChildDirected, hasIbaConsent=$hasIbaConsent)"
    }
}
