/*
 * Assembles the ControllerRegistry from three controller factories:
 * AdStorageControllerImpl.Factory, BannerAdStorageController.Factory and
 * ClosedAdEventReporter.Factory. get pulls one of each from its provider and passes them, in that
 * order, to AdControllerRegistryModule.INSTANCE.createAdControllerRegistry, which builds the
 * registry.
 */
package ads.di;

import ads.banner2.BannerAdStorageController;
import ads.mrec2.ClosedAdEventReporter;
import ads.registry.ControllerRegistry;
import app.ads.storage.AdStorageControllerImpl;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AdSelectorFactoryProvider implements Factory<ControllerRegistry> {
  private final Provider<AdStorageControllerImpl.Factory> defaultFactoryProvider;

  private final Provider<BannerAdStorageController.Factory> bannerFactoryProvider;

  private final Provider<ClosedAdEventReporter.Factory> mrecFactoryProvider;

  public AdSelectorFactoryProvider(Provider<AdStorageControllerImpl.Factory> defaultFactoryProvider,
      Provider<BannerAdStorageController.Factory> bannerFactoryProvider,
      Provider<ClosedAdEventReporter.Factory> mrecFactoryProvider) {
    this.defaultFactoryProvider = defaultFactoryProvider;
    this.bannerFactoryProvider = bannerFactoryProvider;
    this.mrecFactoryProvider = mrecFactoryProvider;
  }

  @Override
  public ControllerRegistry get() {
    // All three providers are read on every get call and their results passed straight through, so
    // this class keeps no registry of its own between calls.
    return provide(defaultFactoryProvider.get(), bannerFactoryProvider.get(), mrecFactoryProvider.get());
  }

  public static AdSelectorFactoryProvider create(
      Provider<AdStorageControllerImpl.Factory> defaultFactoryProvider,
      Provider<BannerAdStorageController.Factory> bannerFactoryProvider,
      Provider<ClosedAdEventReporter.Factory> mrecFactoryProvider) {
    return new AdSelectorFactoryProvider(defaultFactoryProvider, bannerFactoryProvider, mrecFactoryProvider);
  }

  public static ControllerRegistry provide(AdStorageControllerImpl.Factory defaultFactory,
      BannerAdStorageController.Factory bannerFactory, ClosedAdEventReporter.Factory mrecFactory) {
    // The registry comes from the INSTANCE object of AdControllerRegistryModule and is returned as
    // is, without the checkNotNullFromProvides wrapper other factories in this package use.
    return AdControllerRegistryModule.INSTANCE.createAdControllerRegistry(defaultFactory, bannerFactory, mrecFactory);
  }
}
