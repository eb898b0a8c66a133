package app.inventory.config

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import app.config.fetch.ConfigFetcher
import app.errors.ConfigError
import app.errors.Result
import app.errors.SdkError
import app.errors.valueOrNull
import app.logging.collectionLogger
import app.logging.inventoryLogger
import config.scheduling.ConfigScheduler
import storage.ConfigPersistence
import storage.VariantStore

import com.elvelin.inventory.navidad.o7.config.InventoryConfig

import java.util.concurrent.CancellationException

import kotlin.time.Duration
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
import timber.log.Timber

/**
 * Config service that loads configuration from the cache, a static JSON or the remote fetcher,
 * publishes it as state flows and schedules refreshes.
 */
internal open class ConfigServiceImpl(
    private val appContext: Context,
    private val fetcher: ConfigFetcher,
    private val persistence: ConfigPersistence,
    private val variantStore: VariantStore,
    private val scheduler: ConfigScheduler,
    private val appScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
) : ConfigRepository {

    // Internal mutable state for merging the source configuration.
    open var mainConfig: InventoryConfig? = null

    // Result of applying [configTransform] to the main config.
    open var transformedConfig: InventoryConfig? = null

    // Takes precedence over every other config when set.
    open val overrideConfig: InventoryConfig? = null

    // When true, initialize() was called with staticConfigOnly — never fetch remotely.
    private var staticMode: Boolean = false

    // Optional transform applied to every base config before it is published.
    private var configTransform: ((InventoryConfig) -> InventoryConfig)? = null

    private val clock: () -> Long = { System.currentTimeMillis() }
    private val fetchMutex = Mutex()

    private val _config = MutableStateFlow<InventoryConfig?>(null)
    override val configFlow: StateFlow<InventoryConfig?> = _config.asStateFlow()

    // Single source of truth for all state updates
    private val _configState = MutableStateFlow(ConfigState())
    override val stateFlow: StateFlow<ConfigState> = _configState.asStateFlow()

    /**
     * Determines the effective configuration state and publishes updates.
     * Precedence (highest to lowest): override > transformed > main.
     */
    private fun applyConfig(baseConfig: InventoryConfig?, source: ConfigOrigin) {
        mainConfig = baseConfig

        // A null base, or no transform set, leaves transformedConfig null, so precedence falls
        // through to mainConfig.
        transformedConfig = baseConfig?.let { configTransform?.invoke(it) }

        val debugLabel = when {
            overrideConfig != null -> "overrideConfig"
            transformedConfig != null -> "transformedConfig"
            else -> "mainConfig"
        }
        val effectiveConfig = overrideConfig
            ?: transformedConfig
            ?: mainConfig

        logDebug("Setting config: $debugLabel $effectiveConfig")

        publishConfig(effectiveConfig, source)
    }

    /**
     * Publishes a remotely fetched configuration, persists it, stores its variant and
     * schedules the next refresh. A null configuration clears the published one.
     */
    private fun setConfig(config: InventoryConfig?) {
        logInfo("setConfig(non-null=${config != null}) - Entry")
        logDebug("setConfig($config)")
        // The config is published before it is persisted. The stored variant is used by the next
        // fetch.
        if (config != null) {
            applyConfig(config, ConfigOrigin.REMOTE)
            persistence.save(config)
            variantStore.variant = config.variant
            // Scheduling is based on the fetched config's own lastFetchedAt, not the current time.
            scheduleRefresh(config)
        } else {
            applyConfig(null, ConfigOrigin.NONE)
        }
        logInfo("setConfig - Exit")
    }

    //region Init

    /**
     * Loads the initial config for the given mode. Non-static modes also launch the
     * initial remote fetch and start observing the app lifecycle.
     */
    override fun updateSource(mode: ConfigInput) {
        logInfo("initialize(${mode::class.simpleName}) - Entry")
        when (mode) {
            is ConfigInput.StaticOnly -> {
                // Set before the static config is published so publishConfig marks it
                // non-provisional.
                staticMode = true
                // Any pending refresh is dropped because static mode never fetches.
                scheduler.cancelAll()
                loadStaticConfig(mode.json)
            }
            is ConfigInput.Bootstrap -> {
                // The static JSON is used only when no cached config exists.
                if (!loadCachedConfig()) loadStaticConfig(mode.json)
                launchInitialFetch()
                observeAndTriggerRefreshOnStart()
            }
            ConfigInput.Remote -> {
                // Without a cache, nothing is published until the initial fetch succeeds.
                loadCachedConfig()
                launchInitialFetch()
                observeAndTriggerRefreshOnStart()
            }
        }
        logInfo("initialize - Exit")
    }

    private fun loadCachedConfig(): Boolean {
        persistence.load()?.let { cached ->
            applyConfig(cached, ConfigOrigin.CACHED)
            return true
        }
        return false
    }

    private fun loadStaticConfig(json: String) {
        when (val result = fetcher.parseStaticConfig(json)) {
            is Result.Success -> applyConfig(result.value, ConfigOrigin.STATIC)
            is Result.Failure -> {
                logInfo("initialize - Static config parse failed: ${result.error.code.id} — ${result.error.throwable?.message}")
                Timber.collectionLogger("init").debug("init(): staticConfig could not be parsed. ${result.error.code.id}")
            }
        }
    }

    // Schedules the next periodic refresh from the config's fetch time and refresh interval.
    private fun scheduleRefresh(config: InventoryConfig) {
        val ttl = config.configRefreshInterval ?: DEFAULT_TTL
        scheduler.schedulePeriodicRefresh(appContext, config.lastFetchedAt, ttl)
    }

    /**
     * Launches an initial remote fetch on the IO dispatcher.
     * On failure, schedules a retry via the scheduler.
     */
    private fun launchInitialFetch() {
        appScope.launch(ioDispatcher) {
            // The mutex keeps this fetch from overlapping with the public fetches and the
            // lifecycle refresh. Mutex is not reentrant, so fetchConfig must never take fetchMutex
            // itself.
            fetchMutex.withLock {
                fetchConfig()
            }
        }
    }

    // Fetches the remote config, publishing it on success and scheduling the next attempt on failure.
    private suspend fun fetchConfig(): Result<InventoryConfig> {
        val result = try {
            fetcher.fetch(variant = variantStore.variant)
        } catch (t: Throwable) {
            // Rethrown so cancellation, such as the lifecycle job cancelled in onStop, ends the
            // coroutine instead of scheduling a retry.
            if (t is CancellationException) throw t
            val current = configFlow.value
            // Uses the published config's retry interval, or RETRY_DELAY when none is published.
            scheduler.scheduleImmediateRetry(appContext, current?.configRetryInterval ?: RETRY_DELAY)
            return Result.Failure(SdkError(ConfigError.FETCH_FAILED_UNKNOWN))
        }

        when (result) {
            is Result.Success -> setConfig(result.value)
            is Result.Failure -> {
                val current = configFlow.value
                when (result.error.code) {
                    // A key mismatch waits for the normal periodic refresh instead of retrying
                    // quickly. With nothing published, it counts from now with DEFAULT_TTL.
                    ConfigError.APP_KEY_MISMATCH ->
                        scheduler.schedulePeriodicRefresh(
                            appContext,
                            current?.lastFetchedAt ?: clock(),
                            current?.configRefreshInterval ?: DEFAULT_TTL,
                        )
                    // An invalid host is never retried or rescheduled from here.
                    ConfigError.INVALID_HOST_URL -> { /* do not retry */ }
                    else -> scheduler.scheduleImmediateRetry(
                        appContext,
                        current?.configRetryInterval ?: RETRY_DELAY,
                    )
                }
            }
        }

        return result
    }

    //endregion

    // region Public API

    override suspend fun fetchRemoteConfig(): Result<InventoryConfig> = fetchMutex.withLock {
        val current = configFlow.value
        // Any published config, including cached or provisional static, is returned without a
        // fetch.
        if (current != null) return@withLock Result.Success(current)
        // Static mode never fetches remotely, so with nothing published this reports a parse
        // failure.
        if (staticMode) return@withLock Result.Failure(SdkError(ConfigError.PARSE_FAILED))
        fetchConfig()
    }

    override suspend fun fetchCachedConfig(): Result<InventoryConfig> = fetchMutex.withLock {
        if (staticMode) {
            val current = configFlow.value
            return@withLock if (current != null) Result.Success(current)
                   else Result.Failure(SdkError(ConfigError.PARSE_FAILED))
        }
        // Unlike fetchConfig, exceptions are not caught here, and a failed result schedules no
        // retry.
        val result = fetcher.fetch(variant = variantStore.variant)
        result.valueOrNull()?.let { setConfig(it) }
        result
    }

    //endregion

    protected open fun observeAndTriggerRefreshOnStart() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            private var job: Job? = null

            override fun onStart(owner: LifecycleOwner) {
                // The scheduler is enabled only while the process is started and is disabled again
                // in onStop.
                scheduler.setEnabled(true)
                // Repeated onStart calls do not start a second refresh while one is still running.
                if (job?.isActive == true) return
                job = appScope.launch(ioDispatcher) {
                    refreshConfigIfNeeded()
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                job?.cancel()
                scheduler.setEnabled(false)
            }
        })
    }

    internal suspend fun refreshConfigIfNeeded() {
        fetchMutex.withLock {
            val state = _configState.value
            val config = state.config
            // With nothing published yet, a fetch is made right away.
            if (config == null) {
                fetchConfig()
            } else {
                val ttl = config.configRefreshInterval?.inWholeMilliseconds ?: DEFAULT_TTL.inWholeMilliseconds
                // For example, lastFetchedAt = 1_000 and a one-hour interval (3_600_000 ms) make
                // the config expired once the clock passes 3_601_000.
                val expired = clock() > config.lastFetchedAt + ttl
                // A provisional config is refetched even if it has not expired.
                if (!state.isProvisional && !expired) {
                    // Config is authoritative and not expired — just reschedule
                    scheduleRefresh(config)
                } else {
                    // Provisional or expired — fetch remote immediately
                    fetchConfig()
                }
            }
        }
    }

    /**
     * Publishes the updated configuration state and notifies listeners.
     * Callers are responsible for logging any relevant state changes.
     */
    private fun publishConfig(config: InventoryConfig?, source: ConfigOrigin) {
        _config.value = config
        // Static JSON counts as provisional only outside static mode, where it stands in until a
        // remote fetch replaces it. In static mode it is final.
        val provisional = source == ConfigOrigin.STATIC && !staticMode
        val state = ConfigState(config, source, provisional)
        _configState.value = state
        logInfo("Active config: source=$source, provisional=${state.isProvisional}, variant=${config?.variant}")
    }

    private fun logInfo(message: String) = Timber.inventoryLogger("conf").info("[ConfigService] $message")
    private fun logDebug(message: String) = Timber.inventoryLogger("conf").debug("[ConfigService] $message")

    companion object {
        // Used when a config has no configRefreshInterval.
        private val DEFAULT_TTL: Duration = 1.hours
        // Used when no config is published or the config has no configRetryInterval.
        val RETRY_DELAY: Duration = 5.seconds
    }
}
