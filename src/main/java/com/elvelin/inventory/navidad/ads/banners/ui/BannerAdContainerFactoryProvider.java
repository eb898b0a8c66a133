/*
 * Adapts BannerAdContainerFactory to the choreographer factory interface by forwarding create to
 * the factory's get. provide wraps one adapter in a Dagger InstanceFactory, which hands back that
 * same adapter from every get.
 */
package com.elvelin.inventory.navidad.ads.banners.ui;

import ads.mediation.AdUnit2;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class BannerAdContainerFactoryProvider implements BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory {
  private final BannerAdContainerFactory delegateFactory;

  BannerAdContainerFactoryProvider(BannerAdContainerFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public BannerAdContainerChoreographerImpl create(AdUnit2 adUnit) {
    return delegateFactory.get(adUnit);
  }

  /**
   * The constructor is package-private, so code outside this package gets the adapter only through
   * this method.
   */
  public static Provider<BannerAdContainerChoreographerImpl.BannerAdContainerChoreographerFactory> provide(BannerAdContainerFactory delegateFactory) {
    return InstanceFactory.create(new BannerAdContainerFactoryProvider(delegateFactory));
  }
}
