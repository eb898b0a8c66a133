/*
 * Single-method hook that applies a privacy regulation to a placement config with an Android
 * context.
 */
package app.privacy.config

import android.content.Context

import androidx.annotation.RestrictTo

import placement.AdPlacementConfig

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun interface PrivacyConfiguration {
  fun apply(source: PrivacyRegulation, context: Context, data: AdPlacementConfig)
}
