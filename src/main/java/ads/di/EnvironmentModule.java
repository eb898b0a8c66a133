/*
 * Supplies a PerformanceTracker by reading instance.getEventLogger() from the CoreServices
 * instance on each get call. checkNotNullFromProvides passes the value through, or throws a
 * NullPointerException when it is null.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import performance.PerformanceTracker;

public final class EnvironmentModule implements Factory<PerformanceTracker> {
  private final CoreServices module;

  public EnvironmentModule(CoreServices module) {
    this.module = module;
  }

  @Override
  public PerformanceTracker get() {
    return provideEnvironment(module);
  }

  public static EnvironmentModule create(CoreServices module) {
    return new EnvironmentModule(module);
  }

  public static PerformanceTracker provideEnvironment(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getEventLogger());
  }
}
