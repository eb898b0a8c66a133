/*
 * Supplies a BaseUrlCursor from the held CoreServices. Each get call returns
 * instance.getNetworkMonitor(), and checkNotNullFromProvides throws a NullPointerException instead
 * of returning null.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import network.baseurl.BaseUrlCursor;

public final class BaseUrlModule implements Factory<BaseUrlCursor> {
  private final CoreServices module;

  public BaseUrlModule(CoreServices module) {
    this.module = module;
  }

  @Override
  public BaseUrlCursor get() {
    return provideBaseUrl(module);
  }

  public static BaseUrlModule create(CoreServices module) {
    return new BaseUrlModule(module);
  }

  public static BaseUrlCursor provideBaseUrl(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getNetworkMonitor());
  }
}
