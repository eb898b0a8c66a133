/*
 * Immutable result of an IBA check: whether it is allowed, an optional rejection reason and extra
 * info entries.
 */
package app.privacy.config

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class IbaStatus(val isIbaAllowed: Boolean, val ibaRejectionReason: String?, val infoMap: Map<String, String>) {
  companion object {
  }
}
