/*
 * Builds a YieldOptimizerFactory by reading a PriceStore from the held provider on each get call
 * and passing it to the YieldOptimizerFactory constructor through newInstance. Callers that
 * already hold a PriceStore can call newInstance directly.
 */
package ads.cache2;

import ads.pricing.PriceStore;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class YieldOptimizerFactoryModule implements Factory<YieldOptimizerFactory> {
  private final Provider<PriceStore> stateStoreProvider;

  public YieldOptimizerFactoryModule(Provider<PriceStore> stateStoreProvider) {
    this.stateStoreProvider = stateStoreProvider;
  }

  @Override
  public YieldOptimizerFactory get() {
    return newInstance(stateStoreProvider.get());
  }

  public static YieldOptimizerFactoryModule create(Provider<PriceStore> stateStoreProvider) {
    return new YieldOptimizerFactoryModule(stateStoreProvider);
  }

  public static YieldOptimizerFactory newInstance(PriceStore stateStore) {
    return new YieldOptimizerFactory(stateStore);
  }
}
