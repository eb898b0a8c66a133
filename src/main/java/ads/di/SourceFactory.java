/*
 * Supplies the dispatcher from DispatcherModule.createDefaultDispatcher and rejects null. The
 * component wraps this factory in DoubleCheck, so one dispatcher backs every scope that
 * BoundSourceFactory builds.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import kotlinx.coroutines.CoroutineDispatcher;

public final class SourceFactory implements Factory<CoroutineDispatcher> {
  private final DispatcherModule source;

  public SourceFactory(DispatcherModule source) {
    this.source = source;
  }

  @Override
  public CoroutineDispatcher get() {
    return provideSource(source);
  }

  public static SourceFactory create(DispatcherModule source) {
    return new SourceFactory(source);
  }

  public static CoroutineDispatcher provideSource(DispatcherModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.createDefaultDispatcher());
  }
}
