package ads.banner;

import ads.banner2.BannerAdStorageController;
import ads.mediation.AdUnit2;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class BannerAdFactoryProvider implements BannerAdStorageController.Factory {
  private final BannerAdFactory delegateFactory;

  BannerAdFactoryProvider(BannerAdFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public BannerAdStorageController create(AdUnit2 adUnit) {
    return delegateFactory.get(adUnit);
  }

  public static Provider<BannerAdStorageController.Factory> provide(BannerAdFactory delegateFactory) {
    return InstanceFactory.create(new BannerAdFactoryProvider(delegateFactory));
  }
}
