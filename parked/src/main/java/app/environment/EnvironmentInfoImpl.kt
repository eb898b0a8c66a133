/*
 * Collects app, device and locale facts behind the EnvironmentInfo2 interface, computing most
 * values lazily on first request and caching them for the object's lifetime. The locale, language
 * and country holders are the exception: they are reset when the app resumes after a pause, so
 * they are recomputed from the current configuration on next use. The object registers itself with
 * the application lifecycle at construction. Advertising-ID refreshes run then and on each resume
 * after a pause. The first-launch flag and the app token are persisted in shared preferences, so
 * they survive restarts.
 */
package app.environment

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import androidx.core.content.edit
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.keys.KeyRegistry
import app.lifecycle.ApplicationState
import app.logging2.Logs
import app.prefs.SharedPrefsProvider
import com.elvelin.felis.core.info.AppBuildType
import com.elvelin.inventory.navidad.R
import felis.support.SafeLazy
import felis.support.getBooleanSafe
import felis.support.getPackageInfoCompat
import felis.support.getStringSafe
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import java.util.UUID

internal class EnvironmentInfoImpl(
    applicationState: ApplicationState,
    private val context: Context,
    private val advertisingIdManager: AdvertisingIdInfoManager,
    private val prefs: SharedPrefsProvider<SharedPreferences>,
    private val deviceInfo: DeviceInfo,
    private val storageDispatcher: CoroutineDispatcher,
) : EnvironmentInfo2, DefaultLifecycleObserver {
    private val startTimeMillis: Long = System.currentTimeMillis()

    /**
     * Resolved once, so appIdSuffix is read only at first access; for example, a resource value
     * "x" with a null suffix gives "android-x".
     */
    private val platform by SafeLazy { resolvePlatform() }

    private val appId = lazy { resolvePackageName() }

    private val appName = lazy { resolveAppName() }

    private val installerPackage by lazy { resolveInstallerName() }

    private val appToken by lazy { resolveAppToken() }

    private val versionCode = lazy { resolveVersionCode() }

    /**
     * PUBLICATION mode lets concurrent first readers each run resolveVersionName, and the first
     * value that is stored wins; a second lookup is harmless because it reads the same package
     * info.
     */
    private val versionName by lazy(LazyThreadSafetyMode.PUBLICATION) { resolveVersionName() }

    private val buildType = lazy { resolveBuildType() }

    private val overrideValue by lazy { resolveOverride() }

    /**
     * Not reset in clearCaches, so the agent keeps the name and version read at first use.
     */
    private val userAgent = lazy { resolveUserAgent() }

    // Cleared upon app migration from background to foreground.
    private val appLanguage = SafeLazy { resolveLabel() }

    private val countryCode = SafeLazy { resolveCountry() }

    private val locale = SafeLazy { resolveLocale() }

    private val storagePath by lazy { resolveStoragePath() }

    /**
     * Starts false, so the catch-up onResume that addObserver may deliver does not repeat the
     * refresh already done in init.
     */
    private var paused = false

    private var appIdSuffix: String? = null

    private var cachedFirstLaunch: Boolean? = null

    init {
        advertisingIdManager.refresh()
        applicationState.lifecycle.addObserver(this)
    }

    private fun resolvePlatform(): String {
        val browser = context.getString(R.string.e)
        return (if (browser.isEmpty()) PREFIX_ANDROID else "$PREFIX_ANDROID-$browser") + (appIdSuffix ?: "")
    }

    private fun resolveOverride(): String? {
        return context.getString(R.string.a).let { if (it.isEmpty()) null else it }
    }

    private fun resolveBuildType() : AppBuildType {
        // valueOf throws IllegalArgumentException unless the uppercased resource text exactly
        // matches an AppBuildType constant.
        return AppBuildType.valueOf(context.getString(R.string.b).uppercase() )
    }

    private fun resolvePackageName(): String = context.packageName

    private fun resolveInstallerName(): String {
        val installerId = runCatching {
            // getInstallSourceInfo is used from API 30 onwards; either branch may throw, and
            // runCatching turns a throw into null, which then reports "unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(getAppId()).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(getAppId())
            }
        }.getOrNull()

        return if (installerId.isNullOrEmpty()) "unknown" else installerId
    }

    private fun resolveAppToken(): String {
        val token = prefs.get().getStringSafe(PREFS_PARAM_APP_TOKEN, null)

        // On the first ever call a random UUID is stored, and later processes read the same token
        // back.
        if (token == null) {
            val newToken = UUID.randomUUID().toString()
            prefs.get().edit { putString(PREFS_PARAM_APP_TOKEN, newToken) }

            return newToken
        }

        return token
    }

    private fun resolveVersionCode(): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfoCompat(context.packageName)
            // longVersionCode exists from API 28; older devices widen the int versionCode instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (exception: Exception) {
            Logs.getLogger().error(
                KeyRegistry.instance.tag(),
                "Error while retrieving version code",
                exception
            )

            // A failed lookup yields version code 1 rather than propagating the error.
            1
        }
    }

    private fun resolveVersionName(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfoCompat(context.packageName)
            packageInfo.versionName.orEmpty()
        } catch (throwable: Throwable) {
            Logs.getLogger().error(KeyRegistry.instance.tag(), "Couldn't retrieve app version", throwable)

            ""
        }
    }

    private fun resolveAppName(): String {
        // Falls back to the package name when the name resource is empty.
        return context.getString(R.string.d).ifEmpty { getAppId() }
    }

    private fun resolveStoragePath(): String {
        // mkdirs creates the directory under filesDir if needed, and the path is returned whether
        // or not creation succeeded.
        return File(context.filesDir, STORAGE_PATH).apply { mkdirs() }.absolutePath
    }

    private fun clearCaches() {
        locale.reset()
        appLanguage.reset()
        countryCode.reset()
    }

    private fun resolveLocale(): Locale {
        // Reads the system-wide configuration rather than the app context's, so per-app resource
        // overrides do not affect the result.
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)

        if (locales.isEmpty()) {
            Logs.getLogger().warn(
                KeyRegistry.instance.tag(),
                "ConfigurationCompat returned empty locales"
            )

            return Locale.getDefault()
        }

        // checkNotNull throws IllegalStateException with "Empty locale" if the first entry is
        // null.
        return checkNotNull(locales[0]) { "Empty locale" }
    }

    private fun resolveUserAgent(): String {
        // Gives, for example, "Prod/1.2 (App; android; 3.2.1) (gzip)" with product "Prod", version
        // "1.2" and name "App".
        return "${getProductName()}/${getAppVersion()} (${getAppName()}; ${getPlatform2()}; ${getSdkVersion()}) (gzip)"
    }

    private fun resolveLabel(): String {
        return context.getString(R.string.f)
    }

    private fun resolveCountry(): String {
        // A locale with no country, such as a bare language tag, yields "ZZ".
        return locale.value.country.ifEmpty { "ZZ" }
    }

    fun getProductName(): String {
        return context.getString(R.string.c)
    }

    fun getPlatform2(): String {
        return platform
    }

    override suspend fun isFirstLaunch(): Boolean {
        val cached = cachedFirstLaunch

        // Fast path skips the dispatcher switch once a value is cached; the synchronized block
        // re-checks, so only one caller reads and writes prefs.
        if (cached != null) {
            return cached
        }

        return withContext(storageDispatcher) {
            synchronized(this@EnvironmentInfoImpl) {
                cachedFirstLaunch
                    ?: prefs.get().let { prefs ->
                        prefs.getBooleanSafe(PREFS_PARAM_IS_FIRST_LAUNCH, true).also { result ->
                            if (result) {
                                prefs.edit {
                                    putBoolean(PREFS_PARAM_IS_FIRST_LAUNCH, false)
                                }
                            }

                            cachedFirstLaunch = result
                        }
                    }
            }
        }
    }

    override fun getBuildType(): AppBuildType {
        return buildType.value
    }

    override fun getSdkVersion(): String {
        return SDK_VERSION
    }

    override fun getUserAgent(): String {
        return userAgent.value
    }

    override fun getAppVersion(): String {
        return versionName
    }

    override fun getAppName(): String {
        return appName.value
    }

    override fun getVersionCode(): Long {
        return versionCode.value
    }

    override fun getAdvertisingInfo(): AdvertisingInfo? {
        return advertisingIdManager.getAdvertisingInfo()
    }

    override suspend fun fetchAdvertisingInfo(): AdvertisingInfo? {
        return advertisingIdManager.fetchAdvertisingInfo()
    }

    override fun getLanguage(): String = appLanguage.value

    override fun getAppId(): String {
        return appId.value
    }

    override fun getCountryCode(): String = countryCode.value

    override fun getDeviceInfo(): DeviceInfo {
        return deviceInfo
    }

    override fun onResume(owner: LifecycleOwner) {
        // Refreshes and clears caches only on a resume that follows a pause, not on the initial
        // resume.
        if (paused) {
            paused = false

            advertisingIdManager.refresh()
            clearCaches()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        paused = true
    }

    companion object {
        private const val PREFIX_ANDROID = "android"
        private const val PREFS_PARAM_APP_TOKEN = "EnvironmentInfo.appToken"
        private const val PREFS_PARAM_IS_FIRST_LAUNCH = "EnvironmentInfo.isFirstLaunch"
        private const val SDK_VERSION = "3.2.1"
        private const val STORAGE_PATH = ".lumacore"
    }
}
