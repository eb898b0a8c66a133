/*
 * Builds PrefsVariantStore for dependency injection from a SharedPreferences provider.
 */
package config.storage;

import android.content.SharedPreferences;
import dagger.internal.Factory;
import javax.inject.Provider;
import storage.PrefsVariantStore;

public final class PrefsVariantStoreModule implements Factory<PrefsVariantStore> {
  private final Provider<SharedPreferences> prefsProvider;

  public PrefsVariantStoreModule(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public PrefsVariantStore get() {
    // The provider itself is handed over rather than its value, so get here does not open the
    // preferences; the store decides when to resolve them.
    return newInstance(prefsProvider);
  }

  public static PrefsVariantStoreModule create(Provider<SharedPreferences> prefsProvider) {
    return new PrefsVariantStoreModule(prefsProvider);
  }

  public static PrefsVariantStore newInstance(Provider<SharedPreferences> prefs) {
    return new PrefsVariantStore(prefs);
  }
}
