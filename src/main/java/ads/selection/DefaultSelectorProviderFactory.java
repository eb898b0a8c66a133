/*
 * Assembles a DefaultSelectorProvider from three collaborators: an AdSelectorFactory, a
 * StopConditionFactory and an AdProcessorFactory. get resolves the three providers in that order
 * and passes the results to newInstance, which calls the constructor in the same order. create is
 * the static entry point that wraps the providers.
 */
package ads.selection;

import ad.selection.AdProcessorFactory;
import ad.selection.AdSelectorFactory;
import ad.selection.DefaultSelectorProvider;
import ad.selection.StopConditionFactory;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class DefaultSelectorProviderFactory implements Factory<DefaultSelectorProvider> {
  private final Provider<AdSelectorFactory> adSelectorFactoryProvider;

  private final Provider<StopConditionFactory> stopConditionFactoryProvider;

  /**
   * The AdProcessorFactory in this slot has the type that AdProcessorFactoryModule builds from a
   * ControllerRegistry.
   */
  private final Provider<AdProcessorFactory> adSelectorProcessorFactoryProvider;

  public DefaultSelectorProviderFactory(Provider<AdSelectorFactory> adSelectorFactoryProvider, Provider<StopConditionFactory> stopConditionFactoryProvider, Provider<AdProcessorFactory> adSelectorProcessorFactoryProvider) {
    this.adSelectorFactoryProvider = adSelectorFactoryProvider;
    this.stopConditionFactoryProvider = stopConditionFactoryProvider;
    this.adSelectorProcessorFactoryProvider = adSelectorProcessorFactoryProvider;
  }

  @Override
  public DefaultSelectorProvider get() {
    // No value is cached, so every get yields a new DefaultSelectorProvider over whatever the
    // three providers return at that moment.
    return newInstance(adSelectorFactoryProvider.get(), stopConditionFactoryProvider.get(), adSelectorProcessorFactoryProvider.get());
  }

  public static DefaultSelectorProviderFactory create(Provider<AdSelectorFactory> adSelectorFactoryProvider, Provider<StopConditionFactory> stopConditionFactoryProvider, Provider<AdProcessorFactory> adSelectorProcessorFactoryProvider) {
    return new DefaultSelectorProviderFactory(adSelectorFactoryProvider, stopConditionFactoryProvider, adSelectorProcessorFactoryProvider);
  }

  public static DefaultSelectorProvider newInstance(AdSelectorFactory adSelectorFactory, StopConditionFactory stopConditionFactory, AdProcessorFactory adSelectorProcessorFactory) {
    return new DefaultSelectorProvider(adSelectorFactory, stopConditionFactory, adSelectorProcessorFactory);
  }
}
