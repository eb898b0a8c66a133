/*
 * Builds SharedPrefsIdentity for dependency injection from a SharedPreferences provider.
 */
package storage;

import android.content.SharedPreferences;
import dagger.internal.Factory;
import javax.inject.Provider;
import telemetry3.SharedPrefsIdentity;

public final class PrefsPersistentStoreFactory implements Factory<SharedPrefsIdentity> {
  private final Provider<SharedPreferences> prefsProvider;

  public PrefsPersistentStoreFactory(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SharedPrefsIdentity get() {
    // Passes the provider itself, not its value, so this get never opens the preferences;
    // resolving them is left to SharedPrefsIdentity, as PrefsVariantStoreModule does for its
    // store.
    return newInstance(prefsProvider);
  }

  public static PrefsPersistentStoreFactory create(Provider<SharedPreferences> prefsProvider) {
    return new PrefsPersistentStoreFactory(prefsProvider);
  }

  public static SharedPrefsIdentity newInstance(Provider<SharedPreferences> prefs) {
    return new SharedPrefsIdentity(prefs);
  }
}
