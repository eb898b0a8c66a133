/*
 * Value holder for the client's country code, which may be null.
 */
package app.privacy.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class General(val clientCountryCode: String?)
