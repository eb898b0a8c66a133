/*
 * Persists one InventoryConfig as JSON in the app's files directory and caches it in memory. save
 * stamps the config with a fixed navidad version and the current app version, caches it, then
 * writes the file. load prefers the cache and otherwise accepts the file only when both stamps
 * match, so a config saved under another app version yields null. Errors on either path are
 * logged, not thrown.
 */
package app.config2

import android.content.Context
import androidx.annotation.RestrictTo
import app.environment.EnvironmentInfo
import app.serialization.JsonSerialization
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import ads.format.SiriusLogs
import java.io.File
import nc.x_2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class FileConfigStore(
    private val appContext: Context,
    private val environmentInfo: EnvironmentInfo,
) : ConfigStore {

    private object PathHelper {
        fun fileFor(context: Context): File = configFileIn(context)

        private fun configFileIn(context: Context): File =
            File(context.filesDir, "a11AdsConfig.json")
    }

    private var cachedConfig: InventoryConfig? = null

    override fun save(config: InventoryConfig) {
        runCatching {
            config.navidadVersion = "3.2.1"
            config.appVersion = environmentInfo.appVersion()
            // The config is cached before the file is written, so if the write fails, load still
            // returns it for the life of this instance.
            cachedConfig = config
            val f = PathHelper.fileFor(appContext)
            f.parentFile?.mkdirs()
            val json = JsonSerialization.serializer().toJson(InventoryConfig::class.java, config)
            f.outputStream().use { out -> out.write(json.toByteArray(Charsets.UTF_8)) }
        }.onFailure { e ->
            SiriusLogs.getLogger().error("A11ConfigPersistence.save failed $config: ${e.message}", e)
        }
    }

    override fun load(): InventoryConfig? = cachedConfig ?: run {
        val f = PathHelper.fileFor(appContext)
        if (!f.exists()) return@run null
        runCatching {
            f.inputStream().use { input ->
                SiriusLogs.getLogger().debug("A11ConfigPersistence.load failed: input=$input")
                val json = x_2.d(x_2.k(input))
                val config = JsonSerialization.serializer().fromJson(InventoryConfig::class.java, json)
                // Rejected configs are not cached, so each later load reads and parses the file
                // again.
                if (config != null &&
                    config.navidadVersion == "3.2.1" &&
                    config.appVersion == environmentInfo.appVersion()
                ) {
                    cachedConfig = config
                    config
                } else {
                    null
                }
            }
        }.onFailure { e ->
            SiriusLogs.getLogger().error("A11ConfigPersistence.load failed: ${e.message}", e)
        }.getOrNull()
    }
}
