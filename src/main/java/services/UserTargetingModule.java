/*
 * Supplies UserTargeting for dependency injection as a new DefaultUserTargeting on each call,
 * built with no dependencies.
 */
package services;

import ads.runtime.DefaultUserTargeting;
import ads.runtime.UserTargeting;
import dagger.internal.Factory;

public final class UserTargetingModule implements Factory<UserTargeting> {
  public UserTargetingModule() {
  }

  @Override
  public UserTargeting get() {
    return newInstance();
  }

  public static UserTargetingModule create() {
    return new UserTargetingModule();
  }

  public static UserTargeting newInstance() {
    return new DefaultUserTargeting();
  }
}
