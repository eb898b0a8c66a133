/*
 * Supplies UserProfile for dependency injection; the object built is a UserProfileStore, made new
 * on each call, with no dependencies.
 */
package profile;

import app.user.UserProfile;
import app.user.UserProfileStore;
import dagger.internal.Factory;

public final class UserProfileModule implements Factory<UserProfile> {
  public UserProfileModule() {
  }

  @Override
  public UserProfile get() {
    return newInstance();
  }

  public static UserProfileModule create() {
    return new UserProfileModule();
  }

  public static UserProfile newInstance() {
    return new UserProfileStore();
  }
}
