/*
 * Creates a new DisplayStateController for each AdUnit2 given. get and the static newInstance
 * behave the same, and the class holds no state.
 */
package ads.display;

import ads.mediation.AdUnit2;
import app.display.DisplayStateController;

public final class StateControllerFactory {
  public StateControllerFactory() {
  }

  public DisplayStateController get(AdUnit2 adUnit) {
    return newInstance(adUnit);
  }

  public static StateControllerFactory create() {
    return new StateControllerFactory();
  }

  public static DisplayStateController newInstance(AdUnit2 adUnit) {
    return new DisplayStateController(adUnit);
  }
}
