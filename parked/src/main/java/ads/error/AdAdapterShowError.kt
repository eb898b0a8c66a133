/*
 * Enumerates the causes of a failed ad show, each paired with a hyphenated string reason such as
 * "ad-expired".
 */
package ads.error

import androidx.annotation.RestrictTo

@RestrictTo(
    RestrictTo.Scope.LIBRARY_GROUP
)
 enum class AdAdapterShowError(val reason: String) {
     AD_NOT_READY("ad-not-ready"),
     AD_EXPIRED("ad-expired"),
     AD_INCOMPLETE("ad-incomplete"),
     OTHER("other");
}
