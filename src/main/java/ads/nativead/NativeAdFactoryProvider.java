/*
 * Adapts NativeAdFactory to the AdStorageControllerImpl.Factory interface, so a request for a
 * controller by ad unit goes to NativeAdFactory.get.
 */
package ads.nativead;

import ads.mediation.AdUnit2;
import app.ads.storage.AdStorageControllerImpl;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class NativeAdFactoryProvider implements AdStorageControllerImpl.Factory {
  private final NativeAdFactory delegateFactory;

  NativeAdFactoryProvider(NativeAdFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public AdStorageControllerImpl create(AdUnit2 adUnit) {
    return delegateFactory.get(adUnit);
  }

  /**
   * Wraps one adapter in an InstanceFactory, so each get on the returned provider hands back that
   * same adapter.
   */
  public static Provider<AdStorageControllerImpl.Factory> provide(NativeAdFactory delegateFactory) {
    return InstanceFactory.create(new NativeAdFactoryProvider(delegateFactory));
  }
}
