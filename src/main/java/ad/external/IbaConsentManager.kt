package ad.external

import ad.adapter.IbaStatus
import ads.mediation.LegislationData
import ads.runtime.UserTargeting
import app.ads2.AppService
import privacy.PrivacyCheckResult

/**
 * Manages Interest-Based Advertising (IBA) status for external adapters.
 *
 * This singleton tracks per-network IBA status and builds the legislation data
 * passed to external adapters.
 */
object IbaConsentManager {

    /**
     * Per-adapter IBA status.
     * Keyed by partner name, stores whether IBA is enabled for that partner.
     */
    private val ibaStatuses: MutableMap<String, IbaStatus?> = HashMap()

    private fun getConsentStatus(legalService: UserTargeting): PrivacyCheckResult = legalService.getConsentStatus()

    private fun isConsentRequired(legalService: UserTargeting): Boolean {
        // Every result other than PASSED counts as consent still required.
        return getConsentStatus(legalService) != PrivacyCheckResult.PASSED
    }

    private fun isIbaEnabledFor(
        adNetwork: String,
        isIbaPlacement: Boolean,
        legalService: UserTargeting
    ): Boolean {
        // When the placement is not IBA, the network's details are never looked up.
        return isIbaPlacement && legalService.getDetails(adNetwork).isIbaAllowed
    }

    /**
     * Gets the current IBA setting for a specific adapter.
     *
     * @param adNetwork The partner network name
     * @return The IBA status if set, or null if not initialized
     */
    fun getIbaSetting(adNetwork: String): IbaStatus? {
        // Null only for partners that initIbaStatus has never seen.
        return ibaStatuses[adNetwork]
    }

    /**
     * Builds a legislation data object for IBA compliance checks.
     *
     * Combines:
     * - The user's consent status
     * - Whether consent is still required
     * - Partner's IBA policy for this ad placement
     * - Whether this ad placement supports IBA
     *
     * @param adNetwork The partner network name
     * @param isIbaPlacement Whether this is an IBA-enabled ad placement
     * @param legalService Source of the consent data
     * @return Legislation data containing consent flags
     */
    fun buildConfig(
        adNetwork: String,
        isIbaPlacement: Boolean,
        legalService: UserTargeting
    ): LegislationData {
        // Computed fresh on every call, unlike the cached status, so consent changes after the
        // first initIbaStatus show up here but not in getIbaSetting.
        return LegislationData(
            isIbaPlacement,
            getConsentStatus(legalService),
            isConsentRequired(legalService),
            isIbaEnabledFor(adNetwork, isIbaPlacement, legalService)
        )
    }

    /**
     * Initializes the IBA status for a partner if not already set.
     *
     * The IBA status is determined once per partner and cached.
     * Only sets to IBA_SET_TO_TRUE if both:
     * - Partner's IBA policy allows it
     * - This placement supports IBA
     *
     * @param adNetwork The partner network name
     * @param isIbaPlacement Whether this ad placement supports IBA
     * @param appServices Application services for accessing consent data
     */
    fun initIbaStatus(adNetwork: String, isIbaPlacement: Boolean, appServices: AppService) {
        val ibaSetting = ibaStatuses

        // Initialize to IBA_NOT_SET if not present
        if (!ibaSetting.containsKey(adNetwork)) {
            ibaSetting[adNetwork] = IbaStatus.IBA_NOT_SET
        }

        // Once set to TRUE or FALSE, the status never changes for this partner. For example, if
        // the first placement seen for a partner has isIbaPlacement false, the partner stays
        // IBA_SET_TO_FALSE even when a later IBA placement arrives.
        if (ibaSetting[adNetwork] != IbaStatus.IBA_NOT_SET) {
            return
        }

        // Set to TRUE only if both partner and placement allow IBA
        ibaSetting[adNetwork] =
            if (appServices.legislationService.getDetails(adNetwork).isIbaAllowed && isIbaPlacement) {
                IbaStatus.IBA_SET_TO_TRUE
            } else {
                IbaStatus.IBA_SET_TO_FALSE
            }
    }
}
