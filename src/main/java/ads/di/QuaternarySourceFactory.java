/*
 * Supplies the dispatcher from DispatcherModule.createMainImmediateDispatcher and rejects null.
 * The component stores this factory unwrapped, so every get() asks the module again; its output
 * feeds the task executor and the ad unit provider.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import kotlinx.coroutines.CoroutineDispatcher;

public final class QuaternarySourceFactory implements Factory<CoroutineDispatcher> {
  private final DispatcherModule source;

  public QuaternarySourceFactory(DispatcherModule source) {
    this.source = source;
  }

  @Override
  public CoroutineDispatcher get() {
    return provideQuaternarySource(source);
  }

  public static QuaternarySourceFactory create(DispatcherModule source) {
    return new QuaternarySourceFactory(source);
  }

  public static CoroutineDispatcher provideQuaternarySource(DispatcherModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.createMainImmediateDispatcher());
  }
}
