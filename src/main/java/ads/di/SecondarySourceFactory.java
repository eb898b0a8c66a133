/*
 * Supplies the dispatcher from DispatcherModule.createIoDispatcher and rejects a null result. It
 * holds only the module given at construction; the component passes it to the telemetry sender and
 * to the config service.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import kotlinx.coroutines.CoroutineDispatcher;

public final class SecondarySourceFactory implements Factory<CoroutineDispatcher> {
  private final DispatcherModule source;

  public SecondarySourceFactory(DispatcherModule source) {
    this.source = source;
  }

  @Override
  public CoroutineDispatcher get() {
    // Delegates to the static method, so code holding only the module instance can obtain the same
    // dispatcher without this factory.
    return provideSecondarySource(source);
  }

  public static SecondarySourceFactory create(DispatcherModule source) {
    return new SecondarySourceFactory(source);
  }

  /**
   * Neither this factory nor the component memoizes this binding. Each get() calls
   * createIoDispatcher again.
   */
  public static CoroutineDispatcher provideSecondarySource(DispatcherModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.createIoDispatcher());
  }
}
