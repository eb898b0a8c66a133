/*
 * Supplies Android SharedPreferences by returning instance.getSharedPreferences() from the held
 * CoreServices on each get call. checkNotNullFromProvides throws a NullPointerException rather
 * than letting a null preferences object through.
 */
package ads.di;

import android.content.SharedPreferences;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SharedPreferencesModule implements Factory<SharedPreferences> {
  private final CoreServices module;

  public SharedPreferencesModule(CoreServices module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    return provideSharedPreferences(module);
  }

  public static SharedPreferencesModule create(CoreServices module) {
    return new SharedPreferencesModule(module);
  }

  public static SharedPreferences provideSharedPreferences(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getSharedPreferences());
  }
}
