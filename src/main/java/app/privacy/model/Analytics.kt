/*
 * Value holder for a list of active group names and an optional reporting id.
 */
package app.privacy.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class Analytics(
    val activeGroups: List<String>,
    val reportingId: String?
)
