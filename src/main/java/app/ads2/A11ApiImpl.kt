/*
 * Implements the A11Api entry point on top of O7AdsNavidad, buffering privacy, signal, test-ad and
 * safe-area settings made before init in PendingSettings and replaying them once init succeeds.
 * Each init overload first rejects repeat calls and bad input, then loads error reporting,
 * initializes O7AdsNavidad with the child-directed flag, replays buffered settings, sets the
 * initialized flag and tries to start the optional debug module. Ad getters throw until init has
 * completed. Init, ad and settings state are guarded by the private lock object, while the
 * external logger list is guarded by the instance's own monitor and reached through one lazily
 * built Timber tree.
 */
package app.ads2

import android.app.Activity
import android.app.Application
import android.content.Context
import app.component.AppComponentHolder
import app.consent.ConsentState
import app.inventory.config.ConfigInput
import app.logging.CallbackLogTree
import app.logging.collectionLogger
import app.logging.inventoryLogger
import timber.log.Timber
import app.safearea.SafeAreaStore
import app.user.UserProfile
import com.elvelin.felis.errorreporting.FelisErrorReporting
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.sirius.api.A11Api
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.Logger
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.Privacy
import com.elvelin.sirius.api.PublisherProvidedSignals
import com.elvelin.sirius.api.RewardedAd
import com.elvelin.sirius.api.SafeAreaMode
import com.elvelin.sirius.api.UserConsent
import network.baseurl.BaseUrlStore
import testads.TestAdsSettings

/**
 * The O7AdsNavidad instance can be passed in; otherwise a new one is created, and every ad getter
 * and init call goes through it.
 */
public class A11ApiImpl(
    private val o7AdsNavidad: O7AdsNavidad = O7AdsNavidad(),
) : A11Api {
    private val loggers = mutableListOf<Logger>()
    /**
     * The same tree instance is planted and uprooted, so Timber holds at most one tree from this
     * class however many loggers are registered.
     */
    private val logger by lazy { createLogger() }
    /**
     * Set only at the end of performInit and never reset, so the first successful init wins.
     */
    private var initialized = false
    /**
     * Held by init, the ad getters and all settings setters, so no setter can run between the
     * pendingSettings replay and the flag being set.
     */
    private val lock = Any()
    private val pendingSettings = PendingSettings()

    @Synchronized
    override fun addLogger(logger: Logger) {
        logApiCall("addLogger(logger=$logger)")
        loggers.add(logger)
        // The tree is planted only when the list goes from empty to one entry, so later additions
        // reuse it.
        if (loggers.size == 1) {
            Timber.plant(this.logger)
        }
    }

    override fun getBannerAd(adUnitId: String): BannerAd {
        synchronized(lock) {
            logApiCall("getBannerAd(adUnitId=$adUnitId)")
            // check throws IllegalStateException before init has completed; the call is logged
            // first, so even a rejected call appears in the api-call log.
            check(initialized) { "A11 is not initialized!" }
            return o7AdsNavidad.getBanner(adUnitId)
        }
    }

    override fun getInterstitialAd(adUnitId: String): InterstitialAd {
        synchronized(lock) {
            logApiCall("getInterstitialAd(adUnitId=$adUnitId)")
            check(initialized) { "A11 is not initialized!" }
            return o7AdsNavidad.getInterstitial(adUnitId)
        }
    }

    override fun getMrecAd(adUnitId: String): MrecAd {
        synchronized(lock) {
            logApiCall("getMrecAd(adUnitId=$adUnitId)")
            check(initialized) { "A11 is not initialized!" }
            return o7AdsNavidad.getMrec(adUnitId)
        }
    }

    override fun getRewardedAd(adUnitId: String): RewardedAd {
        synchronized(lock) {
            logApiCall("getRewardedAd(adUnitId=$adUnitId)")
            check(initialized) { "A11 is not initialized!" }
            return o7AdsNavidad.getRewarded(adUnitId)
        }
    }

    /**
     * For remote-only init, an empty hostUrls list aborts with a warning and leaves the instance
     * uninitialized, so a later init call can still succeed.
     */
    override fun init(
        application: Application,
        appKey: String,
        hostUrls: List<String>,
    ) {
        synchronized(lock) {
            logApiCall("init(appKey=$appKey, hostUrls=$hostUrls)")
            // The repeat check comes first, so a second call is a no-op even with different
            // arguments.
            if (checkAlreadyInitialized()) return
            if (!hasHostUrls(hostUrls)) return
            // Error reporting and the app component are set up only after the input checks pass,
            // so a rejected call has no effect beyond logging.
            initErrorReporting(application)
            // Validation never aborts: even if every URL is rejected, init continues with
            // ConfigInput.Remote and only warnings are logged.
            validateHostUrls(hostUrls)
            performInit(application, appKey, ConfigInput.Remote)
        }
    }

    override fun init(
        application: Application,
        appKey: String,
        staticConfig: String,
    ) {
        synchronized(lock) {
            logApiCall("init(appKey=$appKey, staticConfig)")
            if (checkAlreadyInitialized()) return
            // A blank config, e.g. "   ", aborts init and leaves initialized false.
            if (!isStaticConfigValid(staticConfig)) return
            initErrorReporting(application)
            performInit(application, appKey, ConfigInput.StaticOnly(staticConfig))
        }
    }

    override fun init(
        application: Application,
        appKey: String,
        staticConfig: String,
        hostUrls: List<String>,
    ) {
        synchronized(lock) {
            logApiCall("init(appKey=$appKey, staticConfig, hostUrls=$hostUrls)")
            if (checkAlreadyInitialized()) return
            if (!isStaticConfigValid(staticConfig)) return
            initErrorReporting(application)

            // Unlike the remote-only overload, an empty list does not abort; it switches to
            // StaticOnly, so init(app, key, cfg, emptyList()) reaches the same performInit call as
            // init(app, key, cfg), plus a warning.
            val configInput = if (hostUrls.isEmpty()) {
                Timber.collectionLogger("init")
                    .warn("init(): hostUrls is empty! Falling back to static-config-only mode; no remote config will be fetched.")
                ConfigInput.StaticOnly(staticConfig)
            } else {
                validateHostUrls(hostUrls)
                // With hosts present, the static config is passed as Bootstrap even if
                // validateHostUrls rejected every URL.
                ConfigInput.Bootstrap(staticConfig)
            }

            performInit(application, appKey, configInput)
        }
    }

    /**
     * Takes no lock and does not check initialized; it only reflects into the debug module.
     */
    override fun launchDebugMenu(activity: Activity) {
        logApiCall("launchDebugMenu()")
        activity.launchDebugUi()
    }

    @Synchronized
    override fun removeLogger(logger: Logger) {
        logApiCall("removeLogger(logger=$logger)")
        // remove drops one occurrence, so a logger added twice must be removed twice before the
        // tree is uprooted.
        val removed = loggers.remove(logger)
        if (removed && loggers.isEmpty()) {
            Timber.uproot(this.logger)
        }
    }

    override fun setSafeAreaMode(mode: SafeAreaMode) {
        synchronized(lock) {
            logApiCall("setSafeAreaMode($mode)")
            // Before init the mode is buffered for applyStoredSettings; a second call before init
            // overwrites the first.
            if (!initialized) {
                pendingSettings.safeAreaMode = mode
                return
            }

            safeAreaService.setSafeAreaMode(mode)
        }
    }

    override fun setTestAds(enabled: Boolean) {
        synchronized(lock) {
            logApiCall("setTestAds(enabled=$enabled)")
            // Test-ad mode is taken only before init; afterwards the call is logged and dropped,
            // whereas safe area, consent and signals pass straight through.
            if (initialized) {
                Timber.collectionLogger("init").warn("setTestAds($enabled) ignored: This must be set before .init() call.")
            } else {
                pendingSettings.testAds = enabled
            }
        }
    }

    /**
     * Runs from performInit with lock held and after o7AdsNavidad.init. Only non-null pending
     * values are replayed; childDirected is not replayed here because performInit has already
     * passed it to o7AdsNavidad.init.
     */
    private fun applyStoredSettings() {
        // Local copies resolve each service getter once instead of once per setting.
        val privacyService = privacyService
        val signalsService = signalsService
        val adService = adService

        pendingSettings.userConsent?.let { privacyService.setUserConsent(it) }
        pendingSettings.doNotSell?.let { privacyService.setDoNotSell(it) }
        pendingSettings.userId?.let { signalsService.setUserId(it) }
        pendingSettings.installedApps?.let { signalsService.setInstalledApps(it) }
        pendingSettings.paidUser?.let { signalsService.setPaidUser(it) }
        pendingSettings.testAds?.let { adService.isTestAds = it }
        pendingSettings.adsEnabled?.let { adService.isDebugMode = it }
        pendingSettings.safeAreaMode?.let { safeAreaService.setSafeAreaMode(it) }

        // Clearing after replay means nothing is applied twice; since initialized is set right
        // after, later setters go straight to the services.
        pendingSettings.clear()
    }

    override val privacy: Privacy = object : Privacy {
        override fun setChildDirected(enabled: Boolean) {
            synchronized(lock) {
                logApiCall("setChildDirected($enabled)")
                // Child-directed is read only by performInit, so after init the call is refused
                // with a warning.
                if (initialized) {
                    Timber.collectionLogger("init").warn("isChildDirected can only be set before init()")
                } else {
                    pendingSettings.childDirected = enabled
                }
            }
        }

        override fun setDoNotSell(enabled: Boolean) {
            synchronized(lock) {
                logApiCall("setDoNotSell($enabled)")
                if (initialized) {
                    privacyService.setDoNotSell(enabled)
                } else {
                    pendingSettings.doNotSell = enabled
                }
            }
        }

        override fun setUserConsent(userConsent: UserConsent) {
            synchronized(lock) {
                logApiCall("setUserConsent($userConsent)")
                if (initialized) {
                    privacyService.setUserConsent(userConsent)
                } else {
                    pendingSettings.userConsent = userConsent
                }
            }
        }
    }

    /**
     * After init, null values reach the services, but before init a null is buffered the same as
     * never set: setUserId("a") then setUserId(null) before init leaves nothing to replay.
     */
    override val publisherProvidedSignals: PublisherProvidedSignals = object : PublisherProvidedSignals {
        override fun setInstalledApps(list: List<String>?) {
            synchronized(lock) {
                logApiCall("setInstalledApps($list)")
                if (initialized) {
                    signalsService.setInstalledApps(list)
                } else {
                    pendingSettings.installedApps = list
                }
            }
        }

        override fun setPaidUser(isPaidUser: Boolean?) {
            synchronized(lock) {
                logApiCall("setPaidUser($isPaidUser)")
                if (initialized) {
                    signalsService.setPaidUser(isPaidUser)
                } else {
                    pendingSettings.paidUser = isPaidUser
                }
            }
        }

        override fun setUserId(userId: String?) {
            synchronized(lock) {
                logApiCall("setUserId($userId)")
                if (initialized) {
                    signalsService.setUserId(userId)
                } else {
                    pendingSettings.userId = userId
                }
            }
        }
    }

    /**
     * Every public entry point logs its call under the api-call tag before any check.
     */
    private fun logApiCall(name: String) {
        Timber.collectionLogger("api-call").log(name)
    }

    /**
     * Returns true after a warning once init has completed; each init overload returns immediately
     * on true.
     */
    private fun checkAlreadyInitialized(): Boolean {
        if (!initialized) return false
        Timber.collectionLogger("init")
            .warn("init() ignored: already initialized. First init() call wins; subsequent calls are no-ops.")
        return true
    }

    /**
     * BaseUrlStore.setUrls sorts the list into accepted and rejected; each rejected URL gets its
     * own warning and one more fires when none were accepted, but nothing is returned, so init
     * proceeds either way.
     */
    private fun validateHostUrls(hostUrls: List<String>) {
        val result = BaseUrlStore.setUrls(hostUrls)
        result.rejected.forEach { invalidUrl ->
            Timber.collectionLogger("init")
                .warn("init(): invalid host URL ignored: '$invalidUrl'. URLs must be valid HTTPS URLs.")
        }
        if (result.accepted.isEmpty()) {
            Timber.collectionLogger("init")
                .warn("init(): no valid host URLs provided! All URLs were rejected. URLs must be valid HTTPS URLs. Ad loads will fail with LoadError.INVALID_HOST_URL until a valid host URL is configured.")
        }
    }

    private fun hasHostUrls(hostUrls: List<String>): Boolean {
        if (hostUrls.isNotEmpty()) return true
        Timber.collectionLogger("init")
            .warn("init() failed: hostUrls is empty! Please provide at least one url.")
        return false
    }

    /**
     * isBlank also treats an empty or whitespace-only string as invalid.
     */
    private fun isStaticConfigValid(staticConfig: String): Boolean {
        if (!staticConfig.isBlank()) return true
        Timber.collectionLogger("init")
            .warn("init() failed: staticConfig is blank! Please provide a valid config JSON.")
        return false
    }

    // The debug module is optional and only reached through reflection when it is on the classpath.
    private fun initDebugSdk(context: Context) {
        // A missing class ends silently, while any other failure, such as a missing INSTANCE field
        // or init method, is logged as an error; nothing is rethrown, so init still completes.
        runCatching {
            val cls = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            // INSTANCE is read as a static field, so get(null) needs no receiver.
            cls.getField("INSTANCE").get(null)
                .let { instance ->
                    cls.getMethod("init", Context::class.java)
                        .invoke(instance, context)
                }
        }.onFailure { error ->
            when (error) {
                is ClassNotFoundException -> return
                else -> Timber.inventoryLogger("init")
                    .error(error, "Could not init A11Debug!")
            }
        }
    }

    /**
     * Loads error reporting, then initializes AppComponentHolder between two breadcrumbs, both
     * with the application context.
     */
    private fun initErrorReporting(application: Application) {
        loadErrorReporting(application.applicationContext)
        initAnalytics(application.applicationContext)
    }

    private fun performInit(
        application: Application,
        appKey: String,
        configInput: ConfigInput,
    ) {
        // childDirected is the only pending setting consumed here; it is still null if never set.
        o7AdsNavidad.init(
            application.applicationContext,
            appKey,
            pendingSettings.childDirected,
            configInput,
        )
        // Replay runs after o7AdsNavidad.init and before the flag is set; since lock is held
        // throughout, no setter sees a state where a setting is neither buffered nor applied.
        applyStoredSettings()
        o7AdsNavidad.telemetryService.onSdkInit()
        initialized = true
        // The debug module starts after the flag is set, so a failure there cannot leave the
        // instance uninitialized.
        initDebugSdk(application.applicationContext)
    }

    /**
     * These getters read appServices on each access rather than caching, so they return whatever
     * o7AdsNavidad holds at that moment.
     */
    private val privacyService: ConsentState
        get() = o7AdsNavidad.appServices.privacyService

    private val signalsService: UserProfile
        get() = o7AdsNavidad.appServices.publisherProvidedSignalsContext

    private val safeAreaService: SafeAreaStore
        get() = o7AdsNavidad.appServices.safeAreaService

    private val adService: TestAdsSettings
        get() = o7AdsNavidad.appServices.developmentModeService

    private fun initAnalytics(context: Context) {
        FelisErrorReporting.reportBreadcrumb("init", "start")
        AppComponentHolder.initialize(context)
        FelisErrorReporting.reportBreadcrumb("init", "end")
    }

    private fun loadErrorReporting(context: Context) {
        FelisErrorReporting.load(context)
    }

    /**
     * Unlike initDebugSdk, a missing class is reported with a warning instead of ignored; other
     * failures are logged as errors and never rethrown.
     */
    private fun Activity.launchDebugUi() {
        runCatching {
            val cls = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            cls.getField("INSTANCE").get(null)
                .let { instance ->
                    cls.getMethod("launchDebugActivity", Activity::class.java)
                        .invoke(instance, this)
                }
        }.onFailure { error ->
            when (error) {
                is ClassNotFoundException -> Timber.collectionLogger("debug")
                    .warn("Could not find A11DebugActivity. Did you include a11-sdk-debug dependency?")

                else -> Timber.inventoryLogger("debug")
                    .error(error, "Could not launch A11DebugActivity!")
            }
        }
    }

    /**
     * Copies the list under the instance monitor and calls loggers outside it, so a logger that
     * adds or removes loggers does not change the list mid-iteration and no monitor is held while
     * loggers run.
     */
    private fun createLogger(): CallbackLogTree = CallbackLogTree { level, message ->
        synchronized(this@A11ApiImpl) { loggers.toList() }.forEach {
            it.log(level, message)
        }
    }

    private companion object

    // Settings made before init(), applied once init() has run.
    private class PendingSettings {
        /**
         * Null means not set, so only explicitly chosen values are replayed; this field is read by
         * performInit rather than by applyStoredSettings.
         */
        var childDirected: Boolean? = null
        var userConsent: UserConsent? = null
        var doNotSell: Boolean? = null
        var userId: String? = null
        var installedApps: List<String>? = null
        var paidUser: Boolean? = null
        var testAds: Boolean? = null
        var adsEnabled: Boolean? = null
            private set
        var safeAreaMode: SafeAreaMode? = null

        /**
         * Resets every field, including childDirected, once the values have been replayed.
         */
        fun clear() {
            childDirected = null
            userConsent = null
            doNotSell = null
            userId = null
            installedApps = null
            paidUser = null
            testAds = null
            adsEnabled = null
            safeAreaMode = null
        }
    }
}
