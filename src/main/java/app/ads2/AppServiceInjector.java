/*
 * Sets the dependency fields of an O7AdsNavidad instance, with one static method per field. Each
 * method assigns its value directly, with no null check and no copy. The methods don't read each
 * other's fields, so they can run in any order. A field whose method is never called keeps
 * whatever value the instance already had.
 */
package app.ads2;

import ads.registry.AdUnitProvider;
import ads.runtime.AdRegistry;
import ads.runtime.PersistenceService;
import ads.runtime.UserTargeting;
import android.content.Context;
import app.device.AdvertisingInfoProvider;
import app.eagerinit.EagerAdapterInitService;
import app.inventory.config.ConfigRepository;
import app.telemetry.TelemetryService;
import com.elvelin.inventory.navidad.O7AdsNavidad;
import com.elvelin.inventory.navidad.core.common.TaskExecutor;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Sets O7AdsNavidad's injected fields, one static method per field, as DaggerAdsComponent calls
 * them.
 */
public final class AppServiceInjector {
  /**
   * The private constructor leaves the class as a holder of static methods only.
   */
  private AppServiceInjector() {
  }

  public static void injectAdUnitProvider(O7AdsNavidad instance, AdUnitProvider value) {
    // The field names on O7AdsNavidad differ from the parameter types, for example an
    // AdUnitProvider goes into adUnitRegistry, so each method pairs one type with its own field.
    instance.adUnitRegistry = value;
  }

  public static void injectContext(O7AdsNavidad instance, Context value) {
    instance.context = value;
  }

  public static void injectAppService(O7AdsNavidad instance, AppService value) {
    instance.appServices = value;
  }

  public static void injectTaskExecutor(O7AdsNavidad instance, TaskExecutor value) {
    instance.taskExecutorService = value;
  }

  public static void injectConfigRepository(O7AdsNavidad instance, ConfigRepository value) {
    instance.configService = value;
  }

  public static void injectPersistenceService(O7AdsNavidad instance, PersistenceService value) {
    instance.persistenceService = value;
  }

  public static void injectAdvertisingInfo(O7AdsNavidad instance, AdvertisingInfoProvider value) {
    instance.environmentInfo = value;
  }

  public static void injectAdRegistry(O7AdsNavidad instance, AdRegistry value) {
    instance.adProviderService = value;
  }

  public static void injectUserTargeting(O7AdsNavidad instance, UserTargeting value) {
    instance.legislationService = value;
  }

  public static void injectTelemetryService(O7AdsNavidad instance, TelemetryService value) {
    instance.telemetryService = value;
  }

  public static void injectEagerAdapterInitService(O7AdsNavidad instance, EagerAdapterInitService value) {
    instance.eagerAdapterInitService = value;
  }

  public static void injectTertiaryDispatcher(O7AdsNavidad instance, CoroutineDispatcher value) {
    // The dispatcher passed to injectTertiaryDispatcher is stored in the mainDispatcher field.
    instance.mainDispatcher = value;
  }
}
