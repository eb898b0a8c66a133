/*
 * Builds the AppService bundle from eleven services and creates a NotificationSender, and both
 * methods return a new object on every call.
 */
package ads.di

import app.ads2.AppService
import app.consent.ConsentState
import app.inventory.config.ConfigRepository
import app.rtb.notification.NotificationSender
import app.safearea.SafeAreaStore
import app.user.UserProfile
import ads.runtime.AdRegistry
import ads.runtime.EnvironmentProvider
import ads.runtime.PersistenceService
import ads.runtime.UserTargeting
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import lifecycle2.LifecycleEventSink
import testads.TestAdsSettings

internal interface CoreServicesModule {
    companion object Factory {
        @JvmStatic
        fun createAppServices(
            configService: ConfigRepository,
            privacyService: ConsentState,
            developmentModeService: TestAdsSettings,
            persistenceService: PersistenceService,
            legislationService: UserTargeting,
            publisherProvidedSignalsContext: UserProfile,
            adProviderService: AdRegistry,
            appContextService: EnvironmentProvider,
            taskExecutorService: TaskExecutor,
            lifecycleTelemetry: LifecycleEventSink,
            safeAreaService: SafeAreaStore,
        ): AppService {
            // Arguments are positional, and their order differs from this method's parameter
            // order. developmentModeService is passed before privacyService, and
            // publisherProvidedSignalsContext moves from sixth to ninth, after
            // taskExecutorService. Any change to either order must keep each argument in the
            // constructor slot it is meant for.
            return AppService(
                configService,
                developmentModeService,
                privacyService,
                persistenceService,
                legislationService,
                adProviderService,
                appContextService,
                taskExecutorService,
                publisherProvidedSignalsContext,
                lifecycleTelemetry,
                safeAreaService,
            )
        }

        @JvmStatic
        fun createSignalsProvider(): NotificationSender {
            // Takes no inputs, so every caller gets a fresh, independent instance.
            return NotificationSender()
        }
    }
}
