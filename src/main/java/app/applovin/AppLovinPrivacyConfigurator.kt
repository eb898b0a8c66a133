/*
 * Pushes the current consent and doNotSell values from the privacy service into
 * AppLovinPrivacySettings and records the consent outcome in ibaState. Each value is read once per
 * call from the flow's current value, and a null value leaves the matching AppLovin setting
 * untouched.
 */
package app.applovin

import ad.adapter.IbaStatus
import app.ads2.AppService
import com.applovin.sdk.AppLovinPrivacySettings
import com.elvelin.sirius.api.Vendor
import adformat.siriusLogger

object AppLovinPrivacyConfigurator {
    /**
     * Volatile so a state written by applyPrivacySettings on one thread is seen by readers on
     * others; it stays IBA_NOT_SET until a consent value is found, and a later call with no
     * consent keeps the previous state.
     */
    @Volatile
    var ibaState: IbaStatus = IbaStatus.IBA_NOT_SET
        private set

    /**
     * Applies privacy settings for Max based on the current consent and doNotSell values.
     */
    fun applyPrivacySettings(appServices: AppService) {
        siriusLogger.debug("AppLovinPrivacySettings: Applying privacy settings for Max")
        val userConsent = appServices.privacyService.userConsentFlow.value
        // Null when there is no consent object, no consent map, or no entry for the AppLovin
        // vendor id; for example, a map holding only other vendors yields null and skips the
        // consent branch.
        val hasApplovinConsent = userConsent?.consents?.get(Vendor.APPLOVIN.vendorId)
        val doNotSell = appServices.privacyService.doNotSellFlow.value

        siriusLogger.debug("AppLovinPrivacySettings - UserConsent value: $userConsent | hasApplovinConsent: $hasApplovinConsent | doNotSell: $doNotSell")
        
        hasApplovinConsent?.let { consent ->
            AppLovinPrivacySettings.setHasUserConsent(consent)
            ibaState = if (consent) IbaStatus.IBA_SET_TO_TRUE else IbaStatus.IBA_SET_TO_FALSE
            siriusLogger.debug("AppLovinPrivacySettings.setHasUserConsent set to $consent")
        } ?: run {
            siriusLogger.debug("AppLovinPrivacySettings.setHasUserConsent was not set as there is no consent available.")
        }
        
        doNotSell?.let { isDoNotSell ->
            AppLovinPrivacySettings.setDoNotSell(isDoNotSell)
            siriusLogger.debug("AppLovinPrivacySettings.setDoNotSell set to $isDoNotSell")
        } ?: run {
            siriusLogger.debug("AppLovinPrivacySettings.setDoNotSell was not set as there is no doNotSell value available.")
        }
    }
}
