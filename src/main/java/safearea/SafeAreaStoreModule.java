/*
 * Builds SafeAreaStoreImpl for dependency injection; it has no dependencies, so each get simply
 * constructs a new one through newInstance.
 */
package safearea;

import app.safearea.SafeAreaStoreImpl;
import dagger.internal.Factory;

public final class SafeAreaStoreModule implements Factory<SafeAreaStoreImpl> {
  public SafeAreaStoreModule() {
  }

  @Override
  public SafeAreaStoreImpl get() {
    return newInstance();
  }

  public static SafeAreaStoreModule create() {
    return new SafeAreaStoreModule();
  }

  public static SafeAreaStoreImpl newInstance() {
    return new SafeAreaStoreImpl();
  }
}
