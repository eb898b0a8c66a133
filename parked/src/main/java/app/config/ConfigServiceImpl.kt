/*
 * Publishes an InventoryConfig through a state flow, taking it either from a static string parsed
 * once or from a persisted copy that network fetches then replace. The published value is the
 * override config if set, otherwise the transformed config, otherwise the main config. A
 * successful fetch is applied, saved, used as the stored variant and followed by a periodic
 * refresh. A failed fetch gets a retry chosen by its error code. A process lifecycle observer
 * toggles the scheduler and re-checks freshness on each start, while one mutex serializes fetches,
 * loads and refreshes.
 */
package app.config

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.config.work.ConfigScheduler
import app.config2.ConfigStore
import app.config2.VariantStore
import app.errors.ConfigErrorCode
import app.errors.Result
import app.errors.SdkError
import app.errors.valueOrNull
import app.logging.itemLogger
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import config.ConfigFetcher
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logtags.LogTags

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal open class ConfigServiceImpl(
    private val appContext: Context,
    private val fetcher: ConfigFetcher,
    private val persistence: ConfigStore,
    private val variantStore: VariantStore,
    private val scheduler: ConfigScheduler,
    private val appScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher
) : ConfigService {
    /**
     * Time source in epoch milliseconds, compared with lastFetchedAt to judge freshness and used
     * as a fallback fetch time.
     */
    private val clock: () -> Long = System::currentTimeMillis

    /**
     * Last config passed to applyConfig, before any transform or override.
     */
    open var mainConfig: InventoryConfig? = null
    /**
     * Null whenever configTransform is null, so the published value then falls through to
     * mainConfig.
     */
    open var transformedConfig: InventoryConfig? = null
    open var overrideConfig: InventoryConfig? = null
    /**
     * Set only by initialize2 with a static string; afterwards loadConfig and refreshConfig return
     * the cached value or PARSE_FAILED instead of fetching.
     */
    private var staticInitialized = false
    private var configTransform: ((InventoryConfig) -> InventoryConfig)? = null

    /**
     * Guards fetches, loads and refreshes so that two fetches never overlap.
     */
    private val stateMutex = Mutex()
    private val mutableConfig = MutableStateFlow<InventoryConfig?>(null)
    override val configState: StateFlow<InventoryConfig?> = mutableConfig.asStateFlow()

    /**
     * Because overrideConfig wins, a new config with an override set only updates mainConfig and
     * transformedConfig, and collectors keep seeing the override.
     */
    private fun applyConfig(config: InventoryConfig?) {
        mainConfig = config
        transformedConfig = config?.let { configTransform?.invoke(it) }

        val configSource = when {
            overrideConfig != null -> "overrideConfig"
            transformedConfig != null -> "transformedConfig"
            else -> "mainConfig"
        }

        val config = overrideConfig ?: transformedConfig ?: mainConfig

        logInfo("Setting config: $configSource $config")
        mutableConfig.value = config
    }

    private fun logDebug(msg: String) {
        LogTags.root.itemLogger("conf").debug("[ConfigService] $msg")
    }

    private fun logInfo(msg: String) {
        LogTags.root.itemLogger("conf").info("[ConfigService] $msg")
    }

    /**
     * Thrown errors become FETCH_FAILED_UNKNOWN with an immediate retry, and returned failures are
     * scheduled by code. A success goes through setConfig2.
     */
    private suspend fun fetchConfig(): Result<InventoryConfig> {
        val result = try {
            fetcher.fetch(variant = variantStore.getVariant())
        } catch (cancel: CancellationException) {
            // Rethrown so that a cancelled coroutine stops instead of being treated as a fetch
            // failure and scheduling a retry.
            throw cancel
        } catch (error: Throwable) {
            val currentConfig = configState.value
            // Retries after the current config's retry interval, or after retryDelay (5 s) when no
            // config or interval exists.
            scheduler.scheduleImmediateRefresh(
                appContext = appContext,
                retryInterval = currentConfig?.configRetryInterval ?: retryDelay
            )
            return Result.Failure(SdkError(ConfigErrorCode.FETCH_FAILED_UNKNOWN))
        }
        when (result) {
            is Result.Success -> setConfig2(result.value)
            is Result.Failure -> {
                val currentConfig = configState.value
                when (result.error.code) {
                    // Waits one full TTL rather than retrying soon. With no current config,
                    // lastFetched is now, so the next attempt comes one hour later.
                    ConfigErrorCode.APP_KEY_MISMATCH -> {
                        val lastFetched = currentConfig?.lastFetchedAt ?: clock()
                        val ttl = currentConfig?.configRefreshInterval ?: defaultTtl
                        scheduler.schedulePeriodicRefresh(
                            appContext = appContext,
                            lastFetchedAt = lastFetched,
                            ttl = ttl
                        )
                    }
                    ConfigErrorCode.INVALID_HOST_URL -> {
                        // No refresh is scheduled for an invalid host URL.
                    }
                    else -> {
                        scheduler.scheduleImmediateRefresh(
                            appContext = appContext,
                            retryInterval = currentConfig?.configRetryInterval
                                ?: retryDelay
                        )
                    }
                }
            }
        }
        return result
    }

    private fun observeAndTriggerRefreshOnStart() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            private var job: Job? = null
            override fun onStart(owner: LifecycleOwner) {
                scheduler.setEnabled(true)

                // onStart can fire again while an earlier refresh still runs; this skips launching
                // a second one.
                if ((job?.isActive) == true) return

                job = appScope.launch(ioDispatcher) {
                    refreshConfigIfNeeded()
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Stopping cancels an in-flight refresh, and disabling the scheduler pauses
                // background refreshes while the app is not started.
                job?.cancel()
                scheduler.setEnabled(false)
            }
        })
    }

    private suspend fun refreshConfigIfNeeded() = stateMutex.withLock {
        val currentConfig = configState.value
        val lastFetchedAt = currentConfig?.lastFetchedAt
        // Falls back to one hour in milliseconds.
        val ttlMs = currentConfig?.configRefreshInterval?.inWholeMilliseconds
            ?: 3_600_000L

        // Example: lastFetchedAt 1,000 with the default TTL stays fresh until clock passes
        // 3,601,000. Until then only a refresh is scheduled; a missing config or timestamp always
        // fetches.
        if (currentConfig != null && lastFetchedAt != null &&
            clock() <= lastFetchedAt + ttlMs
        ) {
            scheduleRefresh(currentConfig)
        } else {
            fetchConfig()
        }
    }

    /**
     * Cached value first. Without one, it fetches in non-static mode, while in static mode it
     * reports PARSE_FAILED because the static parse failed.
     */
    override suspend fun loadConfig(): Result<InventoryConfig> = stateMutex.withLock {
        val cached = configState.value
        if (cached != null) {
            Result.Success(cached)
        } else if (!staticInitialized) {
            fetchConfig()
        } else {
            Result.Failure(SdkError(ConfigErrorCode.PARSE_FAILED))
        }
    }

    /**
     * Non-static mode calls the fetcher directly, so a failure here is returned without scheduling
     * any retry, unlike fetchConfig.
     */
    override suspend fun refreshConfig(): Result<InventoryConfig> = stateMutex.withLock {
        if (!staticInitialized) {
            val result = fetcher.fetch(variant = variantStore.getVariant())
            result.valueOrNull()?.let { cfg -> setConfig2(cfg) }
            result
        } else {
            val cached = configState.value
            if (cached != null) Result.Success(cached)
            else Result.Failure(SdkError(ConfigErrorCode.PARSE_FAILED))
        }
    }

    private fun applyPersistedConfig() {
        applyConfig(persistence.load())
    }

    private fun scheduleRefresh(config: InventoryConfig) {
        scheduler.schedulePeriodicRefresh(
            appContext = appContext,
            lastFetchedAt = config.lastFetchedAt,
            ttl = config.configRefreshInterval ?: defaultTtl
        )
    }

    /**
     * A null config clears the published value but skips saving, the variant update and
     * scheduling.
     */
    private fun setConfig2(config: InventoryConfig?) {
        logDebug("setConfig(non-null=${config != null}) - Entry")
        logInfo("setConfig($config)")
        applyConfig(config)
        if (config != null) {
            persistence.save(config)
            variantStore.setVariant(config.variant)
            scheduleRefresh(config)
        }
        logDebug("setConfig - Exit")
    }

    /**
     * A static string cancels all scheduled work and only parses; a parse failure is logged and
     * leaves the state null. Otherwise the persisted config is published at once and a fresh fetch
     * runs in the background.
     */
    override fun initialize2(static: String?) {
        logDebug("initialize(static=${static != null}) - Entry")
        if (static != null) {
            staticInitialized = true
            scheduler.cancelAll()
            // Static mode: parse the given config directly instead of loading or fetching it.
            when (val result = fetcher.parse(static)) {
                is Result.Success -> applyConfig(result.value)
                is Result.Failure -> logDebug(
                    "initialize - Static config parse failed: ${result.error.code.id} — ${result.error.throwable?.message}"
                )
            }
        } else {
            applyPersistedConfig()
            // Fetches even when a persisted config was applied, so a stale copy is replaced
            // without waiting for the lifecycle check.
            appScope.launch(ioDispatcher) {
                stateMutex.withLock { fetchConfig() }
            }
            observeAndTriggerRefreshOnStart()
        }
        logDebug("initialize - Exit")
    }

    companion object {
        /**
         * TTL used when a config gives no refresh interval, both for scheduling and for the
         * APP_KEY_MISMATCH wait.
         */
        private val defaultTtl = 1.hours
        val retryDelay = 5.seconds
    }
}
