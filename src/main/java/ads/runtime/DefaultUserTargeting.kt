/*
 * Implements UserTargeting with fixed answers for any network name passed in. Every network and
 * tracking are allowed, consent and both age-gate results report PASSED, and the regulation is
 * DEFAULT.
 */
package ads.runtime

import privacy.IbaConsent
import privacy.PrivacyCheckResult
import privacy.PrivacyRegulation
import privacy.UserDemographics

class DefaultUserTargeting : UserTargeting {
    private val allowed = true
    private val consentLevel = PrivacyRegulation.DEFAULT
    private val consentStatus = PrivacyCheckResult.PASSED

    override fun isAdNetworkAllowed(adNetwork: String): Boolean {
        return true
    }

    override fun getConsentStatus(): PrivacyCheckResult {
        return consentStatus
    }

    override fun isTrackingAllowed(): Boolean {
        return allowed
    }

    override fun getConsentLevel(): PrivacyRegulation {
        return consentLevel
    }

    /**
     * Builds a consent with allowed set to true, null as its second argument and an empty id map.
     */
    override fun getDetails(adNetwork: String): IbaConsent {
        val allowed = true
        val lwIds: Map<String, String> = emptyMap()
        return IbaConsent(allowed, null, lwIds)
    }

    override fun getDemographics(adNetwork: String): UserDemographics {
        // The same birth year and gender are returned for every network.
        val yob = 1990
        val gender = "male"
        return UserDemographics(yob, gender)
    }

    override val hasPassedAgeGate: PrivacyCheckResult = consentStatus

    override val underAgeResult: PrivacyCheckResult = consentStatus

    override fun isUserDataValid(adNetwork: String): Boolean = allowed
}
