/*
 * Supplies PriceStore instances backed by SharedPrefsPriceStore, reading the Context from its
 * provider on each get, so each call builds a new store.
 */
package ads.pricing;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class PriceStoreModule implements Factory<PriceStore> {
  private final Provider<Context> contextProvider;

  public PriceStoreModule(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PriceStore get() {
    return newInstance(contextProvider.get());
  }

  public static PriceStoreModule create(Provider<Context> contextProvider) {
    return new PriceStoreModule(contextProvider);
  }

  /**
   * Callers that already hold a Context can build a store here without going through a provider.
   */
  public static PriceStore newInstance(Context context) {
    return new SharedPrefsPriceStore(context);
  }
}
