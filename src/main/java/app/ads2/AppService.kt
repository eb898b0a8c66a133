/*
 * Gives one object holding the Ads SDK's core services, and works out the horizontal safe area for
 * an activity. Both safeAreaWidth and getSafeAreaInsets read the current SafeAreaMode from
 * safeAreaService on each call. None means no insets, Manual takes the stored insets and optional
 * window size, and Auto measures the activity's real insets. Nothing is cached, so a mode change
 * takes effect on the next call.
 */
package app.ads2

import ads.runtime.AdRegistry
import ads.runtime.EnvironmentProvider
import ads.runtime.PersistenceService
import ads.runtime.UserTargeting
import android.app.Activity
import android.content.res.Resources
import android.os.Build
import app.consent.ConsentState
import app.inventory.config.ConfigRepository
import app.safearea.emptyInsets
import app.safearea.safeAreaInsets
import app.safearea.SafeAreaStore
import app.user.UserProfile
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.sirius.api.SafeAreaInsets
import com.elvelin.sirius.api.SafeAreaMode
import lifecycle2.LifecycleEventSink
import testads.TestAdsSettings

/**
 * Central service container that gives access to the core services of the Ads SDK.
 *
 *  @property configService Inventory configuration service.
 *  @property developmentModeService Development mode settings.
 *  @property privacyService Privacy settings.
 *  @property persistenceService Persistent storage.
 *  @property legislationService Legislation and user targeting data.
 *  @property adProviderService Ad provider service.
 *  @property appContextService Application context access.
 *  @property taskExecutorService Common task executor of the SDK.
 *  @property publisherProvidedSignalsContext Publisher-provided user signals.
 *  @property lifecycleTelemetry Lifecycle telemetry service.
 *  @property safeAreaService Holds the current [SafeAreaMode].
 */
class AppService(
    val configService: ConfigRepository,
    val developmentModeService: TestAdsSettings,
    val privacyService: ConsentState,
    val persistenceService: PersistenceService,
    val legislationService: UserTargeting,
    val adProviderService: AdRegistry,
    val appContextService: EnvironmentProvider,
    val taskExecutorService: TaskExecutor,
    val publisherProvidedSignalsContext: UserProfile,
    val lifecycleTelemetry: LifecycleEventSink,
    val safeAreaService: SafeAreaStore,
) {
    /**
     * Measures the activity's own window on Android R and later. Older versions fall back to the
     * width of the whole system display.
     */
    @Suppress("DEPRECATION")
    private fun windowWidth(activity: Activity): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.bounds.width()
        } else {
            val displayMetrics = Resources.getSystem().displayMetrics
            displayMetrics.widthPixels
        }

    /**
     * Returns the usable width in pixels: a window width minus the left and right insets, or the
     * full display width when the mode is None.
     */
    fun safeAreaWidth(activity: Activity): Int {
        // Full-screen width from system resources, used for None and as the Manual fallback.
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels

        val safeAreaWidth =
            when (val mode: SafeAreaMode = safeAreaService.safeAreaMode.value) {
                SafeAreaMode.None -> displayWidth
                is SafeAreaMode.Manual ->
                    run {
                        // A Manual window width counts only when it is positive; a null window or
                        // a width of 0 or less uses the display width instead.
                        val windowWidth = mode.window?.widthPx?.takeIf { it > 0 } ?: displayWidth

                        // Example: window 1080, left 40, right 60 gives 980. The insets are
                        // subtracted as stored, so the result is not clamped and can reach zero or
                        // below.
                        windowWidth - mode.insets.left - mode.insets.right
                    }

                // Auto pairs the measured insets with the activity's window width rather than the
                // display width.
                SafeAreaMode.Auto ->
                    run {
                        val insets = safeAreaInsets(activity)
                        val windowWidth = windowWidth(activity)

                        windowWidth - insets.left - insets.right
                    }
            }

        return safeAreaWidth
    }

    /**
     * Returns the insets for the current mode in the same three cases that safeAreaWidth uses.
     */
    fun getSafeAreaInsets(activity: Activity): SafeAreaInsets =
        when (val mode: SafeAreaMode = safeAreaService.safeAreaMode.value) {
            // None reports all-empty insets, which matches safeAreaWidth returning the full
            // display width.
            SafeAreaMode.None -> emptyInsets

            is SafeAreaMode.Manual ->
                SafeAreaInsets(
                    left = mode.insets.left.coerceAtLeast(0),
                    top = mode.insets.top.coerceAtLeast(0),
                    right = mode.insets.right.coerceAtLeast(0),
                    bottom = mode.insets.bottom.coerceAtLeast(0),
                )

            // Auto returns whatever safeAreaInsets computes for the activity, with no clamping.
            SafeAreaMode.Auto -> safeAreaInsets(activity)
        }

    /**
     * Lists the simple class names of seven of the services. developmentModeService,
     * appContextService, taskExecutorService and safeAreaService are not included.
     */
    override fun toString(): String =
        "AppService " +
            "[" +
            "A11ConfigService - ${configService.javaClass.simpleName}, " +
            "A11PrivacyService - ${privacyService.javaClass.simpleName}, " +
            "PublisherProvidedSignalsContext - ${publisherProvidedSignalsContext.javaClass.simpleName}, " +
            "PersistenceService - ${persistenceService.javaClass.simpleName}, " +
            "LegislationService - ${legislationService.javaClass.simpleName}, " +
            "AdProviderService - ${adProviderService.javaClass.simpleName}, " +
            "LifecycleTelemetryService - ${lifecycleTelemetry.javaClass.simpleName}" +
            "]"
}
