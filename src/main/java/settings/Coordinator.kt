/*
 * Holds an analytics tracker, a suspend config provider and a settings repository.
 */
package settings

import app.analytics.AnalyticsTracker
import app.async.SuspendProvider

internal class Coordinator(
    private val analytics: AnalyticsTracker,
    private val config: SuspendProvider,
    private val repository: Repository,
)
