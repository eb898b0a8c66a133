/*
 * Builds MrecAdContainerChoreographer objects from an ad unit alone. get and the static
 * newInstance do the same, and the factory holds no state.
 */
package com.elvelin.inventory.navidad.ads.mrec.ui;

import ads.mediation.AdUnit2;

public final class MrecAdContainerFactory {
  public MrecAdContainerFactory() {
  }

  public MrecAdContainerChoreographer get(AdUnit2 adUnit) {
    return newInstance(adUnit);
  }

  public static MrecAdContainerFactory create() {
    return new MrecAdContainerFactory();
  }

  public static MrecAdContainerChoreographer newInstance(AdUnit2 adUnit) {
    return new MrecAdContainerChoreographer(adUnit);
  }
}
