/*
 * Adapts MrecAdFactory to ClosedAdEventReporter.Factory. create forwards the AdUnit2 to
 * delegateFactory.get, and provide wraps a single adapter in an InstanceFactory that returns that
 * same object on every request.
 */
package ads.mrec;

import ads.mediation.AdUnit2;
import ads.mrec2.ClosedAdEventReporter;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class MrecAdFactoryProvider implements ClosedAdEventReporter.Factory {
  private final MrecAdFactory delegateFactory;

  MrecAdFactoryProvider(MrecAdFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ClosedAdEventReporter create(AdUnit2 adUnit) {
    return delegateFactory.get(adUnit);
  }

  public static Provider<ClosedAdEventReporter.Factory> provide(MrecAdFactory delegateFactory) {
    return InstanceFactory.create(new MrecAdFactoryProvider(delegateFactory));
  }
}
