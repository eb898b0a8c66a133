/*
 * Supplies AdSelectorFactory instances that combine a ControllerRegistry, a NotificationSender and
 * an AdAdapterProvider. get pulls one value from each provider in field order and forwards them to
 * newInstance. In this class, newInstance is the only place the AdSelectorFactory constructor is
 * called.
 */
package ads.selection;

import ad.adapter.AdAdapterProvider;
import ad.selection.AdSelectorFactory;
import ads.registry.ControllerRegistry;
import app.rtb.notification.NotificationSender;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class DynamicMediationSelectorFactory implements Factory<AdSelectorFactory> {
  private final Provider<ControllerRegistry> adStorageControllerRegistryProvider;

  private final Provider<NotificationSender> rtbNotificationHandlerProvider;

  private final Provider<AdAdapterProvider> adAdapterRegistryProvider;

  public DynamicMediationSelectorFactory(Provider<ControllerRegistry> adStorageControllerRegistryProvider, Provider<NotificationSender> rtbNotificationHandlerProvider, Provider<AdAdapterProvider> adAdapterRegistryProvider) {
    this.adStorageControllerRegistryProvider = adStorageControllerRegistryProvider;
    this.rtbNotificationHandlerProvider = rtbNotificationHandlerProvider;
    this.adAdapterRegistryProvider = adAdapterRegistryProvider;
  }

  @Override
  public AdSelectorFactory get() {
    // The providers are read on each call, so whether two selector factories share one registry or
    // sender depends on how those providers are scoped.
    return newInstance(adStorageControllerRegistryProvider.get(), rtbNotificationHandlerProvider.get(), adAdapterRegistryProvider.get());
  }

  public static DynamicMediationSelectorFactory create(Provider<ControllerRegistry> adStorageControllerRegistryProvider, Provider<NotificationSender> rtbNotificationHandlerProvider, Provider<AdAdapterProvider> adAdapterRegistryProvider) {
    return new DynamicMediationSelectorFactory(adStorageControllerRegistryProvider, rtbNotificationHandlerProvider, adAdapterRegistryProvider);
  }

  /**
   * Callers can use this without providers when they already hold the three values.
   */
  public static AdSelectorFactory newInstance(ControllerRegistry adStorageControllerRegistry, NotificationSender rtbNotificationHandler, AdAdapterProvider adAdapterRegistry) {
    return new AdSelectorFactory(adStorageControllerRegistry, rtbNotificationHandler, adAdapterRegistry);
  }
}
