/*
 * Supplies a ConnectivityObserver from the held CoreServices instance. Every get call returns
 * instance.getStorage() afresh, and checkNotNullFromProvides throws a NullPointerException if that
 * getter yields null.
 */
package ads.di;

import connectivity.ConnectivityObserver;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConnectivityModule implements Factory<ConnectivityObserver> {
  private final CoreServices module;

  public ConnectivityModule(CoreServices module) {
    this.module = module;
  }

  @Override
  public ConnectivityObserver get() {
    return provideConnectivity(module);
  }

  public static ConnectivityModule create(CoreServices module) {
    return new ConnectivityModule(module);
  }

  public static ConnectivityObserver provideConnectivity(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getStorage());
  }
}
