/*
 * Adapts MrecAdContainerFactory to the choreographer factory interface by forwarding create to the
 * factory's get. provide wraps one such adapter in a Dagger InstanceFactory, so every get returns
 * that same instance.
 */
package com.elvelin.inventory.navidad.ads.mrec.ui;

import ads.mediation.AdUnit2;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class MrecAdContainerFactoryProvider implements MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory {
  private final MrecAdContainerFactory delegateFactory;

  MrecAdContainerFactoryProvider(MrecAdContainerFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public MrecAdContainerChoreographer create(AdUnit2 adUnit) {
    // Each create builds a new choreographer for the given ad unit.
    return delegateFactory.get(adUnit);
  }

  public static Provider<MrecAdContainerChoreographer.MrecAdContainerChoreographerFactory> provide(MrecAdContainerFactory delegateFactory) {
    return InstanceFactory.create(new MrecAdContainerFactoryProvider(delegateFactory));
  }
}
