package com.elvelin.sirius.api

/**
 * User consent provided by the publisher.
 */
data class UserConsent(
    /**
     * The privacy jurisdiction under which the consent was gained.
     */
    val jurisdiction: Jurisdiction,

    /**
     * Consent per vendor, keyed by vendor id.
     */
    val consents: Map<VendorId, @JvmSuppressWildcards Boolean>,
) {
  /**
   * Only GDPR and LGPD can tag a consent. Other regimes have no value here.
   */
  enum class Jurisdiction {
    GDPR,
    LGPD,
  }
}
