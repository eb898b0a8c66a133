/*
 * Stores one InventoryConfig as UTF-8 JSON in the app's files directory and keeps it cached in
 * memory. Saving stamps a fixed version string and the provider's sessionId onto the config.
 * Loading reuses a file only when both values match, so a stored config stops being reused once
 * either value changes.
 */
package storage

import adformat.getSiriusLogger
import android.content.Context
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import app.device.AdvertisingInfoProvider
import java.io.File
import json.adapters.MoshiHolder
import okio.buffer
import okio.source

internal class FileConfigPersistence(
    private val appContext: Context,
    private val environmentInfo: AdvertisingInfoProvider,
) : ConfigPersistence {
    /**
     * Checked before the file; it is filled by every save that reaches it and by each load that
     * finds a matching file.
     */
    private var cachedConfig: InventoryConfig? = null

    override fun save(config: InventoryConfig) {
        runCatching {
            // Mutates the caller's object, so the stamped fields are visible to the caller after
            // save returns.
            config.navidadVersion = "3.2.4"
            config.appVersion = environmentInfo.sessionId
            // Cached before the write, so load returns this config even if writing the file fails
            // afterwards.
            cachedConfig = config
            val targetFile = ConfigFile.fileFor(appContext)
            targetFile.parentFile?.mkdirs()
            val jsonPayload = MoshiHolder.converter.toJson2(InventoryConfig::class.java, config)
            targetFile.outputStream().use { outputStream ->
                outputStream.write(jsonPayload.toByteArray(Charsets.UTF_8))
            }
        }.onFailure { failure ->
            getSiriusLogger().error("A11ConfigPersistence.save failed $config: ${failure.message}", failure)
        }
    }

    override fun load(): InventoryConfig? {
        cachedConfig?.let { return it }
        val targetFile = ConfigFile.fileFor(appContext)
        if (!targetFile.exists()) {
            return null
        }
        // Any read or parse exception is logged and turned into null rather than thrown.
        val resolvedConfig = runCatching {
            targetFile.inputStream().use {
                getSiriusLogger().debug("A11ConfigPersistence.load failed: input=$it")
                // A parsed config whose version or appVersion does not match is discarded and left
                // uncached, so the next load reads the file again.
                MoshiHolder.converter.fromJsonSource(InventoryConfig::class.java, it.source().buffer())
                    ?.takeIf { candidate ->
                        candidate.navidadVersion == "3.2.4" && candidate.appVersion == environmentInfo.sessionId
                    }
                    ?.also { candidate -> cachedConfig = candidate }
            }
        }.onFailure { failure ->
            getSiriusLogger().error("A11ConfigPersistence.load failed: ${failure.message}", failure)
        }.getOrNull()
        return resolvedConfig
    }

    private object ConfigFile {
        fun fileFor(context: Context): File = resolveFile(context)

        private fun resolveFile(context: Context): File {
            return File(context.filesDir, "a11AdsConfig.json")
        }
    }
}
