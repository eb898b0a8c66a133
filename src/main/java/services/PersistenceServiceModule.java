/*
 * Supplies PersistenceService for dependency injection as a new PersistenceServiceBase on each
 * call; there are no dependencies, so get and newInstance do the same.
 */
package services;

import ads.runtime.PersistenceService;
import ads.runtime.PersistenceServiceBase;
import dagger.internal.Factory;

public final class PersistenceServiceModule implements Factory<PersistenceService> {
  public PersistenceServiceModule() {
  }

  @Override
  public PersistenceService get() {
    return newInstance();
  }

  public static PersistenceServiceModule create() {
    return new PersistenceServiceModule();
  }

  public static PersistenceService newInstance() {
    return new PersistenceServiceBase();
  }
}
