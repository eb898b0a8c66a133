/*
 * Supplies a CoroutineScope by passing a dispatcher from sourceProvider to the fixed
 * DispatcherModule's createScope, rejecting a null scope.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public final class BoundSourceFactory implements Factory<CoroutineScope> {
  private final DispatcherModule source;

  private final Provider<CoroutineDispatcher> sourceProvider;

  public BoundSourceFactory(DispatcherModule source, Provider<CoroutineDispatcher> sourceProvider) {
    this.source = source;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public CoroutineScope get() {
    // Nothing is cached here and the component stores this factory unwrapped, so each get() builds
    // a new scope; those scopes share one dispatcher only because the component memoizes
    // sourceProvider.
    return provideBoundSource(source, sourceProvider.get());
  }

  public static BoundSourceFactory create(DispatcherModule source,
      Provider<CoroutineDispatcher> sourceProvider) {
    return new BoundSourceFactory(source, sourceProvider);
  }

  public static CoroutineScope provideBoundSource(DispatcherModule instance,
      CoroutineDispatcher source) {
    return Preconditions.checkNotNullFromProvides(instance.createScope(source));
  }
}
