/*
 * Reads telemetry key values from the current config. The public key is Base64-decoded into a
 * UTF-8 string and the key id is returned unchanged. A missing or blank value gives null.
 */
package telemetryconfig

import com.nimbusds.jose.util.Base64
import app.inventory.config.ConfigRepository

internal class TelemetryConfigProvider(private val configService: ConfigRepository) : TelemetryProvider {
  override fun getDecodedSecret(): String? {
    val b64key = configService.configFlow.value?.telemetryConfig?.publicKey?.takeIf { it.isNotBlank() }
    return b64key?.let {
      Base64.from(it).decode().toString(charset = Charsets.UTF_8)
    }
  }
  override fun getPlainSecret(): String? {
    return configService.configFlow.value?.telemetryConfig?.publicKeyId?.takeIf { it.isNotBlank() }
  }
}
