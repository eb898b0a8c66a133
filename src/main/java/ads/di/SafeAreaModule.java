package ads.di;

import app.async.SuspendProvider;
import dagger.internal.Preconditions;

/**
 * The component reads the consent store straight from the app module on every call, so create
 * returns the value itself.
 */
public final class SafeAreaModule {
  private SafeAreaModule() {
  }

  public static SuspendProvider create(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getSettings());
  }
}
