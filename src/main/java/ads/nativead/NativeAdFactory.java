/*
 * Builds a new AdStorageControllerImpl for a given AdUnit2 on every call, whether through the
 * instance method get or the static newInstance.
 */
package ads.nativead;

import ads.mediation.AdUnit2;
import app.ads.storage.AdStorageControllerImpl;

public final class NativeAdFactory {
  public NativeAdFactory() {
  }

  public AdStorageControllerImpl get(AdUnit2 adUnit) {
    return newInstance(adUnit);
  }

  public static NativeAdFactory create() {
    return new NativeAdFactory();
  }

  public static AdStorageControllerImpl newInstance(AdUnit2 adUnit) {
    return new AdStorageControllerImpl(adUnit);
  }
}
