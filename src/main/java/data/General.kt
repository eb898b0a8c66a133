/*
 * Value holder for an optional client country code.
 */
package data

data class General(
    val clientCountryCode: String?,
)
