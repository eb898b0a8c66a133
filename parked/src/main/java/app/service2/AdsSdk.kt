/*
 * Implements the A11Api facade over O7AdsNavidad. Every ad getter is gated on a one-time
 * initialization, and privacy, signal and test-ad settings are buffered until then. Before init(),
 * the Privacy and PublisherProvidedSignals objects and setTestAds store values in PendingSettings.
 * init() then validates its input, loads error reporting and AppServices, initializes
 * O7AdsNavidad, replays the buffered values into the services from its appServices, starts
 * telemetry and only then marks the SDK initialized. After that, setters forward straight to the
 * services, and added loggers receive Timber output through one shared LogCallbackTree.
 */
package app.service2

import hosturl.HostUrlChecker
import privacy.PrivacyService
import adsettings.TestAdsFlags
import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.annotation.RestrictTo
import app.di.AppServices
import app.logging.LogCallbackTree
import app.logging.componentLogger
import app.logging.itemLogger
import app.user.UserStore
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
import com.elvelin.sirius.api.UserConsent
import timber.log.Timber

/**
 * Restricted to the library group, so outside code reaches it through A11Api; the O7AdsNavidad
 * argument defaults to a new instance but can be supplied by the caller.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class AdsSdk(
    private val o7AdsNavidad: O7AdsNavidad = O7AdsNavidad(),
) : A11Api {

    /**
     * Monitor shared by init, the ad getters and the settings setters, so a setter racing init()
     * either lands in PendingSettings before the replay or goes straight to the initialized
     * services, never in between.
     */
    private val lock = Any()

    private val privacy: Privacy = object : Privacy {
        // Child-directed status is only consumed as an argument to O7AdsNavidad.init(), so a call
        // after init() cannot take effect and is dropped with a warning.
        override fun setChildDirected(value: Boolean) = synchronized(lock) {
            logApiCall("setChildDirected($value)")
            if (initialized) {
                componentLogger(Timber, "init").warn("isChildDirected can only be set before init()")
            } else {
                pendingSettings.setChildDirected(value)
            }
        }

        override fun setUserConsent(userConsent: UserConsent) = synchronized(lock) {
            logApiCall("setUserConsent($userConsent)")
            // Before init() the value is parked, and the last call before init() wins since
            // PendingSettings keeps one value per field; after init() the privacy service gets it
            // at once.
            if (initialized) {
                getAppPrivacyService().setUserConsent(userConsent)
            } else {
                pendingSettings.setUserConsent(userConsent)
            }
        }

        override fun setDoNotSell(value: Boolean) = synchronized(lock) {
            logApiCall("setDoNotSell($value)")
            if (initialized) {
                getAppPrivacyService().setDoNotSell(value)
            } else {
                pendingSettings.setDoNotSell(value)
            }
        }
    }

    private val publisherSignals: PublisherProvidedSignals = object : PublisherProvidedSignals {
        // Null doubles as "unset" in PendingSettings: setPaidUser(null) before init() leaves
        // nothing to replay, while the same call after init() forwards null to the UserStore;
        // setUserId and setInstalledApps behave the same way.
        override fun setPaidUser(isPaidUser: Boolean?) = synchronized(lock) {
            logApiCall("setPaidUser($isPaidUser)")
            if (initialized) {
                getAppSignalsService().setPaidUser(isPaidUser)
            } else {
                pendingSettings.setPaidUser(isPaidUser)
            }
        }

        override fun setUserId(userId: String?) = synchronized(lock) {
            logApiCall("setUserId($userId)")
            if (initialized) {
                getAppSignalsService().setUserId(userId)
            } else {
                pendingSettings.setUserId(userId)
            }
        }

        override fun setInstalledApps(apps: List<String>?) = synchronized(lock) {
            logApiCall("setInstalledApps($apps)")
            if (initialized) {
                getAppSignalsService().setInstalledApps(apps)
            } else {
                pendingSettings.setInstalledApps(apps)
            }
        }
    }

    private val loggers = mutableListOf<Logger>()

    private val pendingSettings = PendingSettings()
    /**
     * Created on the first addLogger and then reused, so plant and uproot both receive the same
     * tree instance.
     */
    private val lazyLogger = lazy { LogCallbackTree(::dispatchLog) }
    /**
     * Becomes true only at the end of initSdk, after settings are replayed, and is never reset, so
     * every later init() is a no-op.
     */
    private var initialized = false

    @Synchronized
    override fun addLogger(logger: Logger) {
        logApiCall("addLogger(logger=$logger)")
        loggers += logger
        // Plants only on the 0 to 1 transition: adding A then B plants once, removing B keeps the
        // tree, removing A uproots it. Adding the same logger twice stores it twice, so it gets
        // each message twice and needs two removals.
        if (loggers.size == 1) {
            Timber.plant(getLoggerAdapter())
        }
    }

    @Synchronized
    override fun removeLogger(logger: Logger) {
        logApiCall("removeLogger(logger=$logger)")
        val removed = loggers.remove(logger)
        // Removing an unknown logger returns false, so the tree is not uprooted again when the
        // list was already empty.
        if (removed && loggers.isEmpty()) {
            Timber.uproot(getLoggerAdapter())
        }
    }

    override fun getBannerAd(adUnitId: String): BannerAd = synchronized(lock) {
        logApiCall("getBannerAd(adUnitId=$adUnitId)")
        // check throws IllegalStateException, so ad objects can only be obtained after an init()
        // call that reached initSdk.
        check(initialized) { "A11 is not initialized!" }
        o7AdsNavidad.getBanner(adUnitId)
    }

    override fun getInterstitialAd(adUnitId: String): InterstitialAd = synchronized(lock) {
        logApiCall("getInterstitialAd(adUnitId=$adUnitId)")
        check(initialized) { "A11 is not initialized!" }
        o7AdsNavidad.getInterstitial(adUnitId)
    }

    override fun getMrecAd(adUnitId: String): MrecAd = synchronized(lock) {
        logApiCall("getMrecAd(adUnitId=$adUnitId)")
        check(initialized) { "A11 is not initialized!" }
        o7AdsNavidad.getMrec(adUnitId)
    }

    /**
     * The same object is returned before and after init(); its behaviour follows the initialized
     * flag, not the reference.
     */
    override fun getPrivacy(): Privacy = privacy

    override fun getPublisherProvidedSignals(): PublisherProvidedSignals = publisherSignals

    override fun getRewardedAd(adUnitId: String): RewardedAd = synchronized(lock) {
        logApiCall("getRewardedAd(adUnitId=$adUnitId)")
        check(initialized) { "A11 is not initialized!" }
        o7AdsNavidad.getRewarded(adUnitId)
    }

    override fun init(application: Application, appKey: String, hostUrls: List<String>) {
        synchronized(lock) {
            logApiCall("init(appKey=$appKey, hostUrls=$hostUrls)")
            if (initialized) {
                warnAlreadyInitialized()
                return
            }
            // Returns before any dependency is loaded, leaving initialized false so init() can be
            // retried.
            if (hostUrls.isEmpty()) {
                componentLogger(Timber, "init").warn("init() failed: hostUrls is empty! Please provide at least one url.")
                return
            }
            initDependencies(application)
            // Invalid URLs only produce warnings; initialization continues even when none are
            // valid, as the warning for that case states.
            val result = HostUrlChecker.instance.validate(hostUrls)
            result.invalid().forEach { url ->
                componentLogger(Timber, "init").warn(
                    "init(): invalid host URL ignored: '$url'. URLs must be valid HTTPS URLs.",
                )
            }
            if (result.valid().isEmpty()) {
                componentLogger(Timber, "init").warn(
                    "init(): no valid host URLs provided! All URLs were rejected. " +
                            "URLs must be valid HTTPS URLs. Ad loads will fail with " +
                            "LoadError.INVALID_HOST_URL until a valid host URL is configured.",
                )
            }
            // Passes null as staticConfig, whereas the other init overload passes its JSON string.
            initSdk(application, appKey, null)
        }
    }

    override fun init(application: Application, appKey: String, staticConfig: String) {
        synchronized(lock) {
            logApiCall("init(appKey=$appKey, staticConfig)")
            if (initialized) {
                warnAlreadyInitialized()
                return
            }
            // An empty string aborts like an empty host list, before dependencies load, so a later
            // init() can still succeed.
            if (staticConfig.isEmpty()) {
                componentLogger(Timber, "init").warn("init() failed: staticConfig is empty! Please provide a valid config JSON.")
                return
            }
            initDependencies(application)
            initSdk(application, appKey, staticConfig)
        }
    }

    /**
     * Not synchronized and does not check initialized; it only goes through reflection.
     */
    override fun launchDebugMenu(activity: Activity) {
        logApiCall("launchDebugMenu()")
        launchDebugActivity(activity)
    }

    /**
     * Test-ad mode reaches the service only during the pending-settings replay, so changes after
     * init() are ignored with a warning.
     */
    override fun setTestAds(enabled: Boolean) = synchronized(lock) {
        logApiCall("setTestAds(enabled=$enabled)")
        if (initialized) {
            componentLogger(Timber, "init").warn("setTestAds($enabled) ignored: This must be set before .init() call.")
        } else {
            pendingSettings.setTestAds(enabled)
        }
    }

    /**
     * Runs under lock from initSdk, after O7AdsNavidad.init() and before initialized is set, so
     * the services get buffered values before any direct setter can reach them. Only non-null
     * fields are forwarded; clear() then drops everything, including childDirected already handed
     * to init.
     */
    private fun applyPendingSettings() {
        val privacyService = getAppPrivacyService()
        val signalsService = getAppSignalsService()
        val adsService = getAdsTestService()
        pendingSettings.getUserConsent()?.let { privacyService.setUserConsent(it) }
        pendingSettings.getDoNotSell()?.let { privacyService.setDoNotSell(it) }
        pendingSettings.getUserId()?.let { signalsService.setUserId(it) }
        pendingSettings.getInstalledApps()?.let { signalsService.setInstalledApps(it) }
        pendingSettings.getPaidUser()?.let { signalsService.setPaidUser(it) }
        pendingSettings.getTestAds()?.let { adsService.setTestAds(it) }
        pendingSettings.getAdsFlag()?.let { adsService.setEnabled(it) }
        pendingSettings.clear()
    }

    private fun getAdsTestService(): TestAdsFlags = o7AdsNavidad.appServices.preferences

    private fun getAppPrivacyService(): PrivacyService = o7AdsNavidad.appServices.privacyService

    private fun getAppSignalsService(): UserStore = o7AdsNavidad.appServices.userStore

    private fun getLoggerAdapter(): LogCallbackTree = lazyLogger.value

    // A11Debug is an optional dependency, so it is only reached through reflection.
    private fun initDebugSdk(context: Context) {
        // runCatching also catches failures thrown inside A11Debug.init, which reflection wraps,
        // and logs them as errors; a missing class is ignored silently.
        val result = runCatching {
            val cls = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            // INSTANCE is a static field, so get() takes a null receiver.
            val instance = cls.getField("INSTANCE").get(null)
            cls.getMethod("init", Context::class.java).invoke(instance, context)
        }
        result.exceptionOrNull()?.let {
            if (it !is ClassNotFoundException) {
                itemLogger(Timber, "init").error(it, "Could not init A11Debug!")
            }
        }
    }

    /**
     * Loads error reporting before startTelemetry, whose breadcrumbs bracket
     * AppServices.instance.init().
     */
    private fun initDependencies(application: Application) {
        initErrorReporting(application.applicationContext)
        startTelemetry(application.applicationContext)
    }

    private fun initErrorReporting(context: Context) {
        FelisErrorReporting.load(context)
    }

    private fun startTelemetry(context: Context) {
        FelisErrorReporting.reportBreadcrumb("init", "start")
        AppServices.instance.init(context)
        FelisErrorReporting.reportBreadcrumb("init", "end")
    }

    private fun initSdk(application: Application, appKey: String, staticConfig: String?) {
        // Child-directed status is read from the buffer here, before applyPendingSettings clears
        // it; null means it was never set.
        o7AdsNavidad.init(application.applicationContext, appKey, pendingSettings.getChildDirected(), staticConfig)
        applyPendingSettings()
        o7AdsNavidad.telemetryService.start()
        // Set only after the SDK init, the replay and telemetry start succeed; if any of them
        // throws, initialized stays false and synchronized releases the lock, so init() can be
        // called again.
        initialized = true
        // Runs after initialized is true, and its failures are caught and logged, so they cannot
        // undo initialization.
        initDebugSdk(application.applicationContext)
    }

    private fun launchDebugActivity(activity: Activity) {
        val result = runCatching {
            val cls = Class.forName("com.elvelin.sirius.sdk.A11Debug")
            val instance = cls.getField("INSTANCE").get(null)
            cls.getMethod("launchDebugActivity", Activity::class.java).invoke(instance, activity)
        }
        result.exceptionOrNull()?.let {
            // Unlike initDebugSdk, a missing debug class is reported here as a warning rather than
            // ignored.
            if (it is ClassNotFoundException) {
                componentLogger(Timber, "debug").warn("Could not find A11DebugActivity. Did you include a11-sdk-debug dependency?")
            } else {
                itemLogger(Timber, "debug").error(it, "Could not launch A11DebugActivity!")
            }
        }
    }

    private fun logApiCall(text: String) {
        componentLogger(Timber, "api-call").debug(text)
    }

    private fun warnAlreadyInitialized() {
        componentLogger(Timber, "init").warn(
            "init() ignored: already initialized. " +
                    "First init() call wins; subsequent calls are no-ops.",
        )
    }

    private fun dispatchLog(priority: Int, message: String) {
        // Copies the list under the monitor, then calls loggers outside it, so a logger that adds
        // or removes loggers during log() neither alters the list being iterated nor runs while
        // holding the monitor.
        synchronized(this) { loggers.toList() }.forEach { it.log(priority, message) }
    }

    // Values set before init(); applied to the services once the SDK is initialized.
    private class PendingSettings {
        /**
         * Each field stays null until its setter runs, so null means "nothing to replay", and a
         * later call overwrites an earlier one.
         */
        private var childDirected: Boolean? = null
        private var userConsent: UserConsent? = null
        private var doNotSell: Boolean? = null
        private var userId: String? = null
        private var installedApps: List<String>? = null
        private var paidUser: Boolean? = null
        private var testAds: Boolean? = null
        private var adsFlag: Boolean? = null

        /**
         * Empties every field once the replay has passed the values to the services.
         */
        fun clear() {
            childDirected = null
            userConsent = null
            doNotSell = null
            userId = null
            installedApps = null
            paidUser = null
            testAds = null
            adsFlag = null
        }

        fun getAdsFlag(): Boolean? = adsFlag
        fun getChildDirected(): Boolean? = childDirected
        fun getDoNotSell(): Boolean? = doNotSell
        fun getInstalledApps(): List<String>? = installedApps
        fun getPaidUser(): Boolean? = paidUser
        fun getTestAds(): Boolean? = testAds
        fun getUserConsent(): UserConsent? = userConsent
        fun getUserId(): String? = userId

        fun setChildDirected(value: Boolean?) {
            childDirected = value
        }

        fun setDoNotSell(value: Boolean?) {
            doNotSell = value
        }

        fun setInstalledApps(value: List<String>?) {
            installedApps = value
        }

        fun setPaidUser(value: Boolean?) {
            paidUser = value
        }

        fun setTestAds(value: Boolean?) {
            testAds = value
        }

        fun setUserConsent(value: UserConsent?) {
            userConsent = value
        }

        fun setUserId(value: String?) {
            userId = value
        }
    }
}
