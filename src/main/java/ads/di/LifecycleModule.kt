package ads.di

import ad.selection.StopConditionFactory
import com.elvelin.inventory.navidad.core.common.ForegroundState

internal interface LifecycleModule {
    companion object Factory {
        @JvmStatic
        fun createLifecycleAwareSelector(appLifecycleProvider: ForegroundState): StopConditionFactory {
            // The named argument binds the provider to appLifecycleProvider whatever the
            // constructor's parameter order.
            return StopConditionFactory(
                appLifecycleProvider = appLifecycleProvider,
            )
        }
    }
}
