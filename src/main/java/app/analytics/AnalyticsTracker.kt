/*
 * Adds registration of an optional setup listener and a list of external trackers to event
 * logging.
 */
package app.analytics

import analytics2.ExternalAnalyticsTracker
import app.setup.SetupListener

interface AnalyticsTracker : AnalyticsLogger {
    fun registerTrackers(
        tracker: SetupListener?,
        externalTrackerList: List<ExternalAnalyticsTracker>,
    )
}
