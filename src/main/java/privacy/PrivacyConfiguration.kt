/*
 * Applies a privacy regulation's settings to a context using legislation data.
 */
package privacy

import ads.mediation.LegislationData
import android.content.Context

interface PrivacyConfiguration {
    fun apply(regulation: PrivacyRegulation, context: Context, legislationData: LegislationData)
}
