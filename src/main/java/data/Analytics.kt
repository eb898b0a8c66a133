/*
 * Value holder for active group names and an optional reporting id.
 */
package data

data class Analytics(
    val activeGroups: List<String>,
    val reportingId: String?,
)
