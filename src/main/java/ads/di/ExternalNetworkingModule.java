/*
 * Supplies an ExternalNetworkingService by returning instance.getTracker() from the held
 * CoreServices on every get call. The module reference is fixed at construction, and a null result
 * makes checkNotNullFromProvides throw a NullPointerException.
 */
package ads.di;

import app.networking.ExternalNetworkingService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ExternalNetworkingModule implements Factory<ExternalNetworkingService> {
  private final CoreServices module;

  public ExternalNetworkingModule(CoreServices module) {
    this.module = module;
  }

  @Override
  public ExternalNetworkingService get() {
    return provideExternalNetworking(module);
  }

  public static ExternalNetworkingModule create(CoreServices module) {
    return new ExternalNetworkingModule(module);
  }

  public static ExternalNetworkingService provideExternalNetworking(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getTracker());
  }
}
