/*
 * Builds DefaultFilterSource, a class of this same package, for dependency injection from the
 * AppService, a ConnectivityObserver and a PerformanceTracker. The observer is taken as the
 * ConnectivityObserver interface, so the implementation is whatever the provider given to create
 * supplies.
 */
package mediation;

import app.ads2.AppService;
import connectivity.ConnectivityObserver;
import dagger.internal.Factory;
import javax.inject.Provider;
import performance.PerformanceTracker;

public final class AdapterFilterFactory implements Factory<DefaultFilterSource> {
  private final Provider<AppService> appServicesProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  private final Provider<PerformanceTracker> performanceTrackerProvider;

  public AdapterFilterFactory(Provider<AppService> appServicesProvider, Provider<ConnectivityObserver> connectivityObserverProvider, Provider<PerformanceTracker> performanceTrackerProvider) {
    this.appServicesProvider = appServicesProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
    this.performanceTrackerProvider = performanceTrackerProvider;
  }

  @Override
  public DefaultFilterSource get() {
    // Resolves the three providers in constructor order on each call and builds a new
    // DefaultFilterSource from them; no instance is kept between calls.
    return newInstance(appServicesProvider.get(), connectivityObserverProvider.get(), performanceTrackerProvider.get());
  }

  public static AdapterFilterFactory create(Provider<AppService> appServicesProvider, Provider<ConnectivityObserver> connectivityObserverProvider, Provider<PerformanceTracker> performanceTrackerProvider) {
    return new AdapterFilterFactory(appServicesProvider, connectivityObserverProvider, performanceTrackerProvider);
  }

  public static DefaultFilterSource newInstance(AppService appServices, ConnectivityObserver connectivityObserver, PerformanceTracker performanceTracker) {
    return new DefaultFilterSource(appServices, connectivityObserver, performanceTracker);
  }
}
