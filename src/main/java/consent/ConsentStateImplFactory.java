/*
 * Builds ConsentStateImpl for dependency injection; with no dependencies, get and newInstance both
 * just construct a new one on each call.
 */
package consent;

import app.consent.ConsentStateImpl;
import dagger.internal.Factory;

public final class ConsentStateImplFactory implements Factory<ConsentStateImpl> {
  public ConsentStateImplFactory() {
  }

  @Override
  public ConsentStateImpl get() {
    return newInstance();
  }

  public static ConsentStateImplFactory create() {
    return new ConsentStateImplFactory();
  }

  public static ConsentStateImpl newInstance() {
    return new ConsentStateImpl();
  }
}
