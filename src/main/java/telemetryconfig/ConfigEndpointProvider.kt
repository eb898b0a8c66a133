/*
 * Picks the telemetry endpoint: a non-blank endpoint from the current config if there is one.
 * Otherwise it uses the first stored base URL with "://config." replaced by "://ec.", or null when
 * that marker is absent.
 */
package telemetryconfig

import network.baseurl.BaseUrlStore
import app.inventory.config.ConfigRepository

internal class ConfigEndpointProvider(private val configService: ConfigRepository) : EndpointProvider {

  private fun readConfigEndpoint(): String? {
    return configService.configFlow.value
      ?.telemetryConfig?.endpoint?.takeIf { it.isNotBlank() }
  }

  private fun readFallbackEndpoint(): String? {
    return BaseUrlStore.getUrls().firstOrNull()
      ?.takeIf { it.contains("://config.") }
      ?.replace("://config.", "://ec.")
  }

  override fun getEndpoint(): String? {
    return readConfigEndpoint() ?: readFallbackEndpoint()
  }

  private companion object
}
