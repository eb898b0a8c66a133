/*
 * Sends lifecycle events once on the given scope, with no retry, and skips the send when no
 * telemetry config is loaded or no endpoint is available.
 */
package telemetry.delivery

import app.consent.ConsentState

import app.inventory.config.ConfigRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import telemetry.TelemetrySender

import telemetryconfig.EndpointProvider

internal class LifecycleTelemetryDispatcherImpl(
    private val scope: CoroutineScope,
    private val sender: TelemetrySender,
    private val baseUrlResolver: EndpointProvider,
    private val configService: ConfigRepository,
    private val privacyService: ConsentState,
) : TelemetryDispatcher {

    override fun dispatch(jweBody: String, unencryptedBody: String) {
        scope.launch {
            // Reads the flow's current value once, so a config that arrives later does not cause
            // this event to be sent.
            val globalConfig = configService.configFlow.value
            // Only send when a telemetry config is present
            globalConfig?.telemetryConfig ?: return@launch
            val baseUrl = baseUrlResolver.getEndpoint() ?: return@launch
            // The consent flag goes into the query only when it is known; for example, false gives
            // .../v2/events/lifecycle?cD=false.
            val url = UrlBuilder.buildUrl(baseUrl, TelemetryEvent.LIFECYCLE.path, privacyService.childDirected)
            sender.send(url, jweBody, unencryptedBody)
        }
    }
}
