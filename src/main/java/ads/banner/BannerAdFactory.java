package ads.banner;

import ads.banner2.BannerAdStorageController;
import ads.mediation.AdUnit2;
import app.ads2.AppService;
import connectivity.ConnectivityObserver;
import javax.inject.Provider;

public final class BannerAdFactory {
  private final Provider<AppService> appServicesProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  public BannerAdFactory(Provider<AppService> appServicesProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider) {
    this.appServicesProvider = appServicesProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
  }

  public BannerAdStorageController get(AdUnit2 adUnit) {
    return newInstance(appServicesProvider.get(), connectivityObserverProvider.get(), adUnit);
  }

  public static BannerAdFactory create(Provider<AppService> appServicesProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider) {
    return new BannerAdFactory(appServicesProvider, connectivityObserverProvider);
  }

  public static BannerAdStorageController newInstance(AppService appServices,
      ConnectivityObserver connectivityObserver, AdUnit2 adUnit) {
    return new BannerAdStorageController(appServices, connectivityObserver, adUnit);
  }
}
