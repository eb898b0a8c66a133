/*
 * Supplies a StopConditionFactory. On each get call it reads the current ForegroundState from its
 * provider and hands it to LifecycleModule.createLifecycleAwareSelector.
 */
package ads.di;

import ad.selection.StopConditionFactory;
import com.elvelin.inventory.navidad.core.common.ForegroundState;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AdAdapterCreationParamsFactory implements Factory<StopConditionFactory> {
  private final Provider<ForegroundState> appLifecycleProviderProvider;

  public AdAdapterCreationParamsFactory(Provider<ForegroundState> appLifecycleProviderProvider) {
    this.appLifecycleProviderProvider = appLifecycleProviderProvider;
  }

  @Override
  public StopConditionFactory get() {
    return provideAdAdapterCreationParams(appLifecycleProviderProvider.get());
  }

  public static AdAdapterCreationParamsFactory create(Provider<ForegroundState> appLifecycleProviderProvider) {
    return new AdAdapterCreationParamsFactory(appLifecycleProviderProvider);
  }

  public static StopConditionFactory provideAdAdapterCreationParams(ForegroundState appLifecycleProvider) {
    // checkNotNullFromProvides returns the selector unchanged. If createLifecycleAwareSelector
    // returns null, it throws a NullPointerException, so a null never becomes the provided
    // StopConditionFactory.
    return Preconditions.checkNotNullFromProvides(LifecycleModule.createLifecycleAwareSelector(appLifecycleProvider));
  }
}
