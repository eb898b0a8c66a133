/*
 * Supplies the dispatcher from DispatcherModule.createMainDispatcher and rejects null. The
 * component calls the static provideTertiarySource during injection and never holds an instance of
 * this factory.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import kotlinx.coroutines.CoroutineDispatcher;

public final class TertiarySourceFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideTertiarySource(source);
  }

  private final DispatcherModule source;

  public TertiarySourceFactory(DispatcherModule source) {
    this.source = source;
  }

  public static CoroutineDispatcher provideTertiarySource(DispatcherModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.createMainDispatcher());
  }
}
