/*
 * Creates a ClosedAdEventReporter for a given AdUnit2, pairing it with an AppService read from the
 * provider at the moment get is called. Each reporter therefore gets whatever AppService that
 * provider returns at that time.
 */
package ads.mrec;

import ads.mediation.AdUnit2;
import ads.mrec2.ClosedAdEventReporter;
import app.ads2.AppService;
import javax.inject.Provider;

public final class MrecAdFactory {
  private final Provider<AppService> appServicesProvider;

  public MrecAdFactory(Provider<AppService> appServicesProvider) {
    this.appServicesProvider = appServicesProvider;
  }

  public ClosedAdEventReporter get(AdUnit2 adUnit) {
    return newInstance(appServicesProvider.get(), adUnit);
  }

  public static MrecAdFactory create(Provider<AppService> appServicesProvider) {
    return new MrecAdFactory(appServicesProvider);
  }

  public static ClosedAdEventReporter newInstance(AppService appServices, AdUnit2 adUnit) {
    return new ClosedAdEventReporter(appServices, adUnit);
  }
}
