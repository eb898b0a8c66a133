/*
 * Three-way outcome of a verification: passed, failed or unknown.
 */
package app.privacy.config

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class VerificationResult {
  PASSED, FAILED, UNKNOWN
}
