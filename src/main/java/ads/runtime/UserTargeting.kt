/*
 * Declares the privacy and targeting queries that ad code makes, most of them per ad network name.
 * They cover whether a network or tracking is allowed, consent status and regulation, consent
 * details, demographics and two age-gate results.
 */
package ads.runtime

import privacy.IbaConsent
import privacy.PrivacyCheckResult
import privacy.PrivacyRegulation
import privacy.UserDemographics

interface UserTargeting {
    fun isAdNetworkAllowed(adNetwork: String): Boolean

    fun getConsentStatus(): PrivacyCheckResult

    fun isTrackingAllowed(): Boolean

    fun getConsentLevel(): PrivacyRegulation

    fun getDetails(adNetwork: String): IbaConsent

    fun getDemographics(adNetwork: String): UserDemographics

    val hasPassedAgeGate: PrivacyCheckResult

    val underAgeResult: PrivacyCheckResult

    fun isUserDataValid(adNetwork: String): Boolean
}
