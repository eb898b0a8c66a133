/*
 * Bundles the library's shared services into one object and derives the usable screen width from
 * display obstructions. getAvailableWidth reads the activity's obstructions, adjusts them for its
 * current orientation, and subtracts their horizontal extent from the full system display width.
 * toString reports the runtime class name of seven of the ten services.
 */
package app.service2

import android.app.Activity
import android.content.res.Resources
import app.config.ConfigService
import app.display.DisplayObstructionsFactory
import app.service.AdProviderService
import app.service.AppContextService
import app.service.LegislationService
import app.service.PersistenceService
import app.user.UserStore
import adsettings.TestAdsFlags
import privacy.PrivacyService
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.core.common.ViewportUtils
import telemetry.LifecycleTelemetry

/**
 * Contains global services that are used across the application.
 */
@androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP)
class AppService(
    val configService: ConfigService,
    val developmentModeService: TestAdsFlags,
    val privacyService: PrivacyService,
    val persistenceService: PersistenceService,
    val legislationService: LegislationService,
    val adProviderService: AdProviderService,
    val appContextService: AppContextService,
    val taskExecutorService: TaskExecutor,
    val publisherProvidedSignalsContext: UserStore,
    val lifecycleTelemetry: LifecycleTelemetry
) {
    // Screen width minus the horizontal space taken by display obstructions in the current orientation.
    fun getAvailableWidth(activity: Activity): Int {
        val displayObstructions = DisplayObstructionsFactory.getDisplayObstructions(activity)
        // Orientation is read from the activity's configuration at call time, so the result
        // changes after rotation.
        val adjustedBounds = ViewportUtils.adjustBoundsForOrientation(
            displayObstructions,
            activity.resources.configuration.orientation
        )
        // System display metrics give the full screen width, not the activity window; e.g. 1080 px
        // minus 120 px of horizontal obstruction gives 960.
        return Resources.getSystem().displayMetrics.widthPixels - adjustedBounds.horizontal
    }

    override fun toString(): String {
        // developmentModeService, appContextService and taskExecutorService are not included.
        return "AppService [A11ConfigService - ${configService.javaClass.simpleName}, A11PrivacyService - ${privacyService.javaClass.simpleName}, PublisherProvidedSignalsContext - ${publisherProvidedSignalsContext.javaClass.simpleName}, PersistenceService - ${persistenceService.javaClass.simpleName}, LegislationService - ${legislationService.javaClass.simpleName}, AdProviderService - ${adProviderService.javaClass.simpleName}, LifecycleTelemetryService - ${lifecycleTelemetry.javaClass.simpleName}]"
    }
}
