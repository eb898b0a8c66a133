/*
 * Adapts StateControllerFactory to the DisplayStateController.Factory interface. create forwards
 * each AdUnit2 to delegateFactory.get, and provide wraps one adapter in an InstanceFactory, which
 * hands out that same instance on every request.
 */
package ads.display;

import ads.mediation.AdUnit2;
import app.display.DisplayStateController;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class DisplayStateFactoryModule implements DisplayStateController.Factory {
  private final StateControllerFactory delegateFactory;

  DisplayStateFactoryModule(StateControllerFactory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DisplayStateController create(AdUnit2 adUnit) {
    return delegateFactory.get(adUnit);
  }

  public static Provider<DisplayStateController.Factory> provide(StateControllerFactory delegateFactory) {
    return InstanceFactory.create(new DisplayStateFactoryModule(delegateFactory));
  }
}
