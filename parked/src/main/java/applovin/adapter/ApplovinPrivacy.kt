/*
 * Copies the app's current consent and do-not-sell choices into AppLovin's global privacy settings
 * and records the consent outcome in consentState for other code to read.
 */
package applovin.adapter

import ads.adapter.IbaStatus
import app.logging2.logger
import app.service2.AppService
import com.applovin.sdk.AppLovinPrivacySettings
import com.elvelin.sirius.api.Vendor

object ApplovinPrivacy {

  /**
   * Volatile because it is written here and may be read on other threads; it stays IBA_NOT_SET
   * until a consent value has been seen.
   */
  @Volatile
  var consentState = IbaStatus.IBA_NOT_SET
    private set

  fun applyPrivacySettings(appServices: AppService) {
    logger.debug("AppLovinPrivacySettings: Applying privacy settings for Max")

    // Get latest UserConsent value
    val userConsent = appServices.privacyService.userConsent().value

    // Extract consent
    val hasApplovinConsent = userConsent?.consents?.get(Vendor.APPLOVIN.vendorId)

    // Extract doNotSell
    val doNotSell = appServices.privacyService.doNotSell().value

    logger.debug("AppLovinPrivacySettings - UserConsent value: $userConsent | hasApplovinConsent: $hasApplovinConsent | doNotSell: $doNotSell")

    // Set consent value
    if (hasApplovinConsent != null) {
      AppLovinPrivacySettings.setHasUserConsent(hasApplovinConsent)
      consentState =
        if (hasApplovinConsent) IbaStatus.IBA_SET_TO_TRUE else IbaStatus.IBA_SET_TO_FALSE
      logger.debug("AppLovinPrivacySettings.setHasUserConsent set to $hasApplovinConsent")
    } else {
      logger.debug("AppLovinPrivacySettings.setHasUserConsent was not set as there is no consent available.")
    }

    // Set doNotSell value
    if (doNotSell != null) {
      AppLovinPrivacySettings.setDoNotSell(doNotSell)
      logger.debug("AppLovinPrivacySettings.setDoNotSell set to $doNotSell")
    } else {
      logger.debug("AppLovinPrivacySettings.setDoNotSell was not set as there is no doNotSell value available.")
    }
  }
}
