package analytics3

import app.analytics.AnalyticsLogger
import app.consent.ConsentStore

/**
 * Holds the analytics logger, the consent config and the preferences repository.
 */
internal class AnalyticsConfig(
    private val analytics: AnalyticsLogger,
    private val config: ConsentStore,
    private val repository: PreferencesRepository,
)
