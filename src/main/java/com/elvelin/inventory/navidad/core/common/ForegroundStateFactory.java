/*
 * Supplies a ForegroundState to Dagger by building a new ProcessForegroundState on every get; it
 * takes no inputs.
 */
package com.elvelin.inventory.navidad.core.common;

import dagger.internal.Factory;

public final class ForegroundStateFactory implements Factory<ForegroundState> {
  public ForegroundStateFactory() {
  }

  @Override
  public ForegroundState get() {
    return newInstance();
  }

  public static ForegroundStateFactory create() {
    return new ForegroundStateFactory();
  }

  public static ForegroundState newInstance() {
    return new ProcessForegroundState();
  }
}
