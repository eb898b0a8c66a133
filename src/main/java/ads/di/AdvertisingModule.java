/*
 * Exposes an AdvertisingInfoProvider from the CoreServices instance held by this factory. Each get
 * call returns instance.getRemoteConfig(), and checkNotNullFromProvides throws a
 * NullPointerException if that getter returns null.
 */
package ads.di;

import app.device.AdvertisingInfoProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdvertisingModule implements Factory<AdvertisingInfoProvider> {
  private final CoreServices module;

  public AdvertisingModule(CoreServices module) {
    this.module = module;
  }

  @Override
  public AdvertisingInfoProvider get() {
    return provideAdvertisingInfo(module);
  }

  public static AdvertisingModule create(CoreServices module) {
    return new AdvertisingModule(module);
  }

  public static AdvertisingInfoProvider provideAdvertisingInfo(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getRemoteConfig());
  }
}
