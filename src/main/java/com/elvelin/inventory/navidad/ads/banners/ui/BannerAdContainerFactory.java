/*
 * Builds BannerAdContainerChoreographerImpl objects for an ad unit. get takes an AppService from
 * the provider on each call. The static newInstance builds one straight from given values and
 * passes them in the constructor's (adUnit, appServices) order.
 */
package com.elvelin.inventory.navidad.ads.banners.ui;

import ads.mediation.AdUnit2;
import app.ads2.AppService;
import javax.inject.Provider;

public final class BannerAdContainerFactory {
  private final Provider<AppService> appServicesProvider;

  public BannerAdContainerFactory(Provider<AppService> appServicesProvider) {
    this.appServicesProvider = appServicesProvider;
  }

  /**
   * The provider is asked again on each call, so whether AppService is shared depends on its
   * binding.
   */
  public BannerAdContainerChoreographerImpl get(AdUnit2 adUnit) {
    return newInstance(appServicesProvider.get(), adUnit);
  }

  public static BannerAdContainerFactory create(Provider<AppService> appServicesProvider) {
    return new BannerAdContainerFactory(appServicesProvider);
  }

  public static BannerAdContainerChoreographerImpl newInstance(AppService appServices, AdUnit2 adUnit) {
    return new BannerAdContainerChoreographerImpl(adUnit, appServices);
  }
}
