/*
 * Lists the privacy regulations; applyTo passes this value, the context and the data to the
 * configuration's apply.
 */
package privacy

import ads.mediation.LegislationData
import android.content.Context

enum class PrivacyRegulation {
    DEFAULT,
    CCPA,
    COPPA,
    GDPR,
    LGPD,
    ROTW,
    NONE;

    fun applyTo(privacyConfiguration: PrivacyConfiguration, context: Context, data: LegislationData) {
        privacyConfiguration.apply(this, context, data)
    }
}
