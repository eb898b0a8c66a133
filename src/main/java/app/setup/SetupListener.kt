/*
 * Declares a Context consumer that also registers and unregisters AnalyticsEvent listeners.
 */
package app.setup

import analytics.AnalyticsEvent
import android.content.Context
import app.callback.Consumer

interface SetupListener :
    Consumer<Context> {
    fun addListener(event: AnalyticsEvent)
    fun removeListener(event: AnalyticsEvent)
}
