/*
 * Lists the privacy regimes and lets each one run a PrivacyConfiguration with itself as the
 * source.
 */
package app.privacy.config

import android.content.Context

import androidx.annotation.RestrictTo

import placement.AdPlacementConfig

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class PrivacyRegulation {
  DEFAULT, CCPA, COPPA, GDPR, LGPD, ROTW, NONE;

  /**
   * Passes this constant as the source, so one configuration can branch on which regulation
   * invoked it.
   */
  internal fun configure(privacyConfiguration: PrivacyConfiguration, context: Context, data: AdPlacementConfig) {
    privacyConfiguration.apply(this, context, data)
  }
}
