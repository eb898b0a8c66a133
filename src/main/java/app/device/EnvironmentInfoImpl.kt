/*
 * Supplies app, build and device environment values, mostly read from string resources, the
 * package manager and the system locale, and computes most of them lazily on first read. The
 * system locale, country code and app language sit in resettable holders; when the app resumes
 * after a pause, onResume refreshes the advertising id and clears those holders so they reload on
 * next access. buildName is assembled from productName, sessionId, locale, platform2 and
 * versionName the first time it is read. Advertising id calls go to AdvertisingIdManager, and the
 * first-launch flag is read once from SharedPreferences on the storage dispatcher and then cached.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import androidx.core.content.edit
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.ads2.AppConfigKeys
import app.identifiers.IdentifierKeys
import com.elvelin.felis.core.info.AppBuildType
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import adformat.siriusLogger
import felis.support.SafeLazy as ResettableLazy
import felis.support.getBooleanSafe
import felis.support.getPackageInfoCompat
import felis.support.getStringSafe
import javax.inject.Provider
import lifecycle.LifecycleOwner as ApplicationState

class EnvironmentInfoImpl(
    applicationState: ApplicationState,
    private val context: Context,
    private val advertisingIdInfoManager: AdvertisingIdManager,
    private val prefs: Provider<SharedPreferences>,
    override val deviceInfo: DeviceInfo,
    private val storageDispatcher: CoroutineDispatcher,
) : EnvironmentInfo,
    DefaultLifecycleObserver {
    /**
     * Set by onPause and checked by onResume, so a resume with no pause before it, such as the
     * first one, skips the refresh that init already did.
     */
    private var paused: Boolean = false

    /**
     * Null until isFirstLaunch has read preferences once; afterwards it holds the answer for the
     * rest of this process.
     */
    private var firstLaunchCache: Boolean? = null

    val productName: String
        get() = context.getString(AppConfigKeys.PRODUCT_NAME)

    /**
     * Kept in a field so resetLazyValues can clear it; the holder behind platform2 is not kept, so
     * platform2 is never reset.
     */
    private val countryCodeLazy = ResettableLazy(::loadCountryCode)

    override val countryCode: String by countryCodeLazy

    override val versionName: String
        get() = "3.2.4"

    override val buildName: String by lazy(::loadUserAgent)

    /**
     * Holds the package version name; PUBLICATION mode lets concurrent first readers each run
     * loadVersionName, and only one result is stored.
     */
    override val sessionId: String by lazy(LazyThreadSafetyMode.PUBLICATION, ::loadVersionName)

    override val locale: String by lazy(::loadBundleName)

    /**
     * Holds the package version code, not a clock reading.
     */
    override val timestampMillis: Long by lazy(::loadVersionCode)

    override fun getCachedAdvertisingIdInfo(): AdvertisingIdInfo? =
        advertisingIdInfoManager.getAdvertisingIdInfo()

    private val appLanguageLazy = ResettableLazy(::loadAppLanguage)

    override val appLanguage: String by appLanguageLazy

    override val platform2: String by ResettableLazy(::loadPlatform)

    override suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo? {
        return advertisingIdInfoManager.requireAdvertisingIdInfo()
    }

    // Without an advertising id, tracking counts as limited.
    override suspend fun isAdTrackingLimited(): Boolean =
        requireAdvertisingIdInfo()?.isLimitAdTrackingEnabled ?: true

    override suspend fun isFirstLaunch(): Boolean {
        // A cached answer returns without switching dispatchers or taking the lock.
        return firstLaunchCache ?: withContext(storageDispatcher) {
            // The lock and the second cache check stop two callers from both reading the stored
            // flag and writing it.
            synchronized(this@EnvironmentInfoImpl) {
                firstLaunchCache ?: prefs.get().run {
                    getBooleanSafe(
                        FIRST_LAUNCH_KEY,
                        true
                    ).also {
                        // Storing false means the next process reads false, while this process
                        // keeps returning the cached true. Example: on a fresh install the first
                        // call returns true and writes false; after a restart the call returns
                        // false.
                        if (it) {
                            edit { putBoolean(FIRST_LAUNCH_KEY, false) }
                        }
                    }
                }.also {
                    firstLaunchCache = it
                }
            }
        }
    }

    private fun loadPlatform(): String {
        val platformVal = context.getString(AppConfigKeys.PLATFORM)
        return buildString {
            // Example: a PLATFORM value of "tv" gives "android-tv", and an empty value gives plain
            // "android".
            if (platformVal.isEmpty()) {
                append("android")
            } else {
                append("android-")
                append(platformVal)
            }
            // Appended only when suffix is non-null, with no separator added.
            suffix?.let(::append)
        }
    }

    private fun loadFlavor(): String? {
        val flavorVal = context.getString(AppConfigKeys.FLAVOR)
        return flavorVal.takeIf(String::isNotEmpty)
    }

    override val appId: String by lazy(::loadPackageName)

    private fun loadPackageName(): String {
        return context.packageName
    }

    private fun loadBundleName(): String {
        // An empty BUNDLE_NAME resource falls back to the package name.
        return context.getString(AppConfigKeys.BUNDLE_NAME).ifEmpty { appId }
    }

    private val installerPackage: String by lazy(::loadInstallerPackage)

    private fun loadInstallerPackage(): String {
        val installerPackageName = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(appId).installingPackageName
            } else {
                context.packageManager.getInstallerPackageName(appId)
            }
        }.getOrNull()
        return if (installerPackageName.isNullOrEmpty()) {
            "unknown"
        } else {
            installerPackageName
        }
    }

    private val appToken: String by lazy(::loadOrCreateAppToken)

    private fun loadOrCreateAppToken(): String {
        return prefs.get().getStringSafe(APP_TOKEN_KEY, null) ?: run {
            val token = UUID.randomUUID().toString()
            prefs.get().edit { putString(APP_TOKEN_KEY, token) }
            token
        }
    }

    private fun loadVersionCode(): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfoCompat(context.packageName)
            // longVersionCode is read from API 28 on; older releases widen the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (ex: Exception) {
            siriusLogger.errorWithMarker(IdentifierKeys.environmentInfo, "Error while retrieving version code", ex)
            // Any failure is logged and reported as version code 1.
            1L
        }
    }

    private fun loadVersionName(): String {
        return runCatching {
            // A null versionName becomes an empty string, as does any failure.
            context.packageManager.getPackageInfoCompat(context.packageName).versionName.orEmpty()
        }.getOrElse { ex ->
            siriusLogger.errorWithMarker(IdentifierKeys.environmentInfo, "Couldn't retrieve app version", ex)
            ""
        }
    }

    override val buildType: AppBuildType by lazy(::loadBuildType)

    private fun loadBuildType(): AppBuildType {
        val value = context.getString(AppConfigKeys.BUILD_TYPE)
        // Throws IllegalArgumentException unless the uppercased resource names an AppBuildType
        // constant, so "release" needs a RELEASE constant.
        return AppBuildType.valueOf(value.uppercase())
    }

    private val flavor: String? by lazy(::loadFlavor)

    private fun loadUserAgent(): String {
        // Example: productName "Foo", sessionId "1.0", locale "com.x" and platform2 "android" give
        // "Foo/1.0 (com.x; android; 3.2.4) (gzip)".
        return "$productName/$sessionId " +
            "($locale; $platform2; $versionName) " +
            "(gzip)"
    }

    private fun loadAppLanguage(): String {
        return context.getString(AppConfigKeys.APP_LANGUAGE)
    }

    private fun loadCountryCode(): String {
        // A locale with no country, such as a bare language, yields "ZZ".
        return (systemLocale.getValue().country.takeUnless { it.isEmpty() } ?: "ZZ")
    }

    private val systemLocale = ResettableLazy(::loadLocale)

    // Optional suffix appended to the platform name.
    private var suffix: String? = null

    private val dataDirectory: String by lazy(::loadDataDirectory)

    private fun loadDataDirectory(): String {
        val dir = File(context.filesDir, ".northwind")
        dir.mkdirs()

        return dir.absolutePath
    }

    private val startTimeMillis: Long = System.currentTimeMillis()

    /**
     * Runs after every field above has been initialized, so the observer is registered with
     * complete state.
     */
    init {
        advertisingIdInfoManager.refreshAdvertisingId()
        applicationState.lifecycle.addObserver(this)
    }

    /**
     * Only these three holders are cleared; the plain lazy values keep their first result for the
     * life of the object.
     */
    private fun resetLazyValues() {
        systemLocale.reset()
        appLanguageLazy.reset()
        countryCodeLazy.reset()
    }

    private fun loadLocale(): Locale {
        // Resources.getSystem reads the device-wide configuration, so per-app resource overrides
        // do not affect the result.
        val localeList = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        return if (localeList.isEmpty) {
            siriusLogger.warn("${IdentifierKeys.environmentInfo.name}: ConfigurationCompat returned empty locales")
            Locale.getDefault()
        } else {
            // Otherwise the first preferred locale is used, and a null first entry throws
            // IllegalStateException.
            localeList.get(0) ?: error("Empty locale")
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        paused = true
    }

    // Coming back to the foreground refreshes the advertising id and the locale-dependent values.
    override fun onResume(owner: LifecycleOwner) {
        // Without this guard a resume with no earlier pause would refresh the advertising id and
        // clear the holders again.
        if (!paused) return
        paused = false
        advertisingIdInfoManager.refreshAdvertisingId()
        resetLazyValues()
    }

    companion object {
        private const val FIRST_LAUNCH_KEY = "EnvironmentInfo.isFirstLaunch"
        private const val APP_TOKEN_KEY = "EnvironmentInfo.appToken"
    }
}
