package app.omid.verification

import java.net.URL

/**
 * One OMID verification of a VAST ad, as VerificationParser reads it.
 */
data class VerificationDetails(
    val vendor: String?,
    val url: URL?,
    val params: String?,
)
