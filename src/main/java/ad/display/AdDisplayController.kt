/*
 * Holds the shared display flow for one ad unit: config picks a strategy, the strategy yields the
 * ad result to show, and adapter callbacks fan out to two optional listeners. A subclass supplies
 * adUnit, calls showAd2 to get a result, then calls finishAdUnitResult to run the show step and
 * hand the marked result to the processor. displayListener receives adapter info and callback
 * params, while lifecycleListener receives only the adapter name, so it is skipped when no adapter
 * is known. Both listeners are set through the public setters, and a null listener simply drops
 * its notices.
 */
package ad.display

import ad.adapter.AdAdapter
import ad.adapter.AdEventListener
import adformat.AdFormat2
import adformat.siriusLogger
import ads.events.LifecycleTelemetry
import ads.mediation.AdUnit2
import app.ads.AdCallbackParams
import app.ads.AdStateListener
import app.ads.storage.AdResultState
import app.ads.storage.AdUnitResult
import app.ads2.AppService
import app.errors.SdkError
import app.errors.ShowError2
import app.logging.componentLogger
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.AdInfo
import timber.log.Timber

/**
 * Base for controllers that pick an ad result through the configured display strategy and pass
 * adapter events on to displayListener and lifecycleListener.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class AdDisplayController(
  adDisplayRegistry: AdDisplayRegistry,
  adUnitResultProcessor: AdUnitResultProcessor,
  taskExecutorService: TaskExecutor,
  protected val appServices: AppService,
) : AdEventListener {

  /**
   * Kept private, so subclasses reach strategies only through the displayStrategy getter.
   */
  private val displayRegistry: AdDisplayRegistry = adDisplayRegistry
  protected val adUnitResultProcessor: AdUnitResultProcessor = adUnitResultProcessor
  protected val taskExecutorService: TaskExecutor = taskExecutorService

  /**
   * A listener that is notified of ad events.
   */
  var displayListener: AdStateListener? = null
    private set

  /**
   * An [AdLifecycleListener] that can be used to listen for ad events.
   */
  var lifecycleListener: AdLifecycleListener? = null
    private set

  /**
   * Supplied by the subclass; it selects the config entry, the strategy, the processor target and
   * the log marker.
   */
  protected abstract val adUnit: AdUnit2

  /**
   * Both listener properties have private setters, so these methods are the only way to set them;
   * passing null stops that listener's notices.
   */
  fun setResultCallback(value: AdLifecycleListener?) {
    lifecycleListener = value
  }

  fun setDisplayListener(value: AdStateListener?) {
    displayListener = value
  }

  /**
   * Finds the first configured ad unit whose id equals adUnit.unitId ignoring case, so "Inter_1"
   * matches "inter_1". Returns null when no config is loaded yet, when the lookup throws, or when
   * no unit matches; the displayStrategy getter then falls back to BEST_RANK.
   */
  private fun readAdDisplayStrategyFromConfig2(): NavidAdConfig.DisplayStrategyConfig? {
    val configState = appServices.configService.configFlow.value
    if (configState == null) {
      return null
    }
    val config = configState
    val adUnitConfig = try {
      config.navidAdConfig.adUnits
        .find { it.id.equals(adUnit.unitId, ignoreCase = true) }
    } catch (exception: Exception) {
      log.error(exception, "$adUnit DisplayController readAdDisplayStrategyFromConfig() - error parsing config")
      return null
    }
    if (adUnitConfig == null) {
      log.debug("$adUnit DisplayController readAdDisplayStrategyFromConfig() - no display strategy")
      return null
    }
    log.debug("$adUnit DisplayController readAdDisplayStrategyFromConfig() - ${adUnitConfig.displayStrategyConfig.id}")
    return adUnitConfig.displayStrategyConfig
  }

  /**
   * Returns the result the current strategy picks, or null when no strategy is created or it has
   * no result. With fireEvent true, it also emits the int-ad-retrieved event before returning.
   */
  protected fun showAd2(fireEvent: Boolean): AdUnitResult? {
    val displayStrategy = displayStrategy ?: run {
      log.debug("AdDisplayStrategy null - Exit")
      return null
    }
    val adResult = displayStrategy.adResult ?: run {
      log.debug("AdResult is null")
      log.debug("showAd() - Exit")
      return null
    }
    if (fireEvent) fireAdRetrieved(adResult)
    return adResult
  }

  /**
   * Reads displayStrategy again only to name the strategy in the event. Returns without emitting
   * when there is no strategy or the adapter has no requestContext.
   */
  protected fun fireAdRetrieved(adResult: AdUnitResult) {
    val strategy = displayStrategy
    if (strategy == null) {
      siriusLogger.warn("Display strategy null")
      return
    }
    val adAdapter = adResult.adAdapter
    val requestContext = adAdapter.requestContext ?: return
    // The request time is the last update time, or the render time when none is set.
    val requestAt = LifecycleTelemetry.resolveDurationMillis(requestContext)
    // The duration field is bidTime minus the resolved request time; for example, a bidTime of
    // 1500 and a resolved time of 1200 give 300.
    val event = LifecycleTelemetry.buildEventPayload(
      "int-ad-retrieved",
      adAdapter,
      requestContext.bidTime - requestAt,
      displayStrategy = strategy.name.id,
    )
    appServices.lifecycleTelemetry.emit(event)
  }

  @UiThread
  override fun onAdShown(adAdapter: AdAdapter) {
    taskExecutorService.shutdown()
  }

  @UiThread
  override fun onAdDismissed(adAdapter: AdAdapter) {
    taskExecutorService.shutdown()
    siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "Ad dismissed: ${adAdapter.adapterName}")
    lifecycleListener?.onAdDismissedOrHidden(adAdapter.adapterName)
    displayListener?.onAdHidden(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

  @UiThread
  override fun onAdLoaded(adAdapter: AdAdapter) {
    taskExecutorService.shutdown()
  }

  @UiThread
  override fun onAdShowFailed(adAdapter: AdAdapter?, sdkError: SdkError) {
    taskExecutorService.shutdown()
    siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "Ad show failed: ${adAdapter?.adapterName ?: "null"} [$sdkError]")
    // lifecycleListener needs an id, so a failure without an adapter reaches only displayListener.
    adAdapter?.adapterName?.let { lifecycleListener?.onAdShowFailedNotify(it) }
    // adInfo is null when no adapter is given, but displayListener is still notified.
    displayListener?.onAdShowFailed(
      adAdapter?.adInfo,
      sdkError,
      AdCallbackParams.from(adAdapter)
    )
  }

  @UiThread
  override fun onAdImpression(adAdapter: AdAdapter) {
    taskExecutorService.shutdown()
    siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "Ad clicked: ${adAdapter.adapterName}")
    // onInitialized is sent only when the adapter reports isLoaded, and only if displayListener is
    // set.
    displayListener?.let { listener ->
      listener.onAdClicked(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
      if (adAdapter.isLoaded) {
        listener.onInitialized(adUnit)
      }
    }
  }

  @UiThread
  override fun onAdClicked(adAdapter: AdAdapter) {
    log.info("$adUnit DisplayController adShown(${adAdapter.adapterName})")
    taskExecutorService.shutdown()
    displayListener?.onAdShown(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

  override fun onAdExpired(adAdapter: AdAdapter) {
    displayListener?.onAdReward(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

  @UiThread
  override fun onRevenue(adAdapter: AdAdapter, adInfo: AdInfo?, adChoiceClicked: Boolean) {
    taskExecutorService.shutdown()
    siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "Ad revenue: ${adAdapter.adapterName}")
    // Revenue reaches lifecycleListener only when the adapter's impression value holds a value;
    // displayListener is notified either way.
    adAdapter.adInfo.adImpressionValue?.value?.let { revenue ->
      lifecycleListener?.onAdRevenueNotify(adAdapter.adapterName, revenue)
    }
    // The adInfo passed in takes precedence over the adapter's own.
    displayListener?.onAdDestroyed(
      adInfo ?: adAdapter.adInfo,
      AdCallbackParams.from(adAdapter)
    )
  }

  @UiThread
  protected fun fireAdNotReady() {
    log.debug("fireAdNotReady")
    // AD_NOT_READY goes through the failure path with no adapter, so lifecycleListener gets no
    // id-based notice.
    onAdShowFailed(null, SdkError(ShowError2.AD_NOT_READY))
  }

  /**
   * Recomputed on every read: config is read again and the registry is asked for a new strategy,
   * with BEST_RANK used when config gives none. Two reads, such as in showAd2 and then in
   * fireAdRetrieved, can therefore see different config.
   */
  protected val displayStrategy: AdDisplayStrategy?
    get() {
      val displayStrategyConfig =
        readAdDisplayStrategyFromConfig2() ?: NavidAdConfig.DisplayStrategyConfig("BEST_RANK")
      return displayRegistry.createDisplayStrategy(adUnit, displayStrategyConfig)
    }

  /**
   * The task goes to the main thread first. The result is then marked with state and handed to the
   * processor on the calling thread.
   */
  protected fun finishAdUnitResult(
    adUnitResult: AdUnitResult,
    doSuccessAction: Runnable,
    finalState: AdResultState,
  ) {
    taskExecutorService.runOnMainThread(doSuccessAction)
    adUnitResult.state = finalState
    adUnitResultProcessor.processAdUnitResult(adUnit, adUnitResult)
  }

  @UiThread
  protected fun notifyAdWillShow(adAdapter: AdAdapter) {
    taskExecutorService.shutdown()
    siriusLogger.debugWithMarker(AdFormat2.fromAdUnits(adUnit), "Ad will show: ${adAdapter.adapterName}")
    displayListener?.onAdExpired(adAdapter.adInfo)
  }

  /**
   * Declared as a getter, so componentLogger is called on each use rather than once.
   */
  private val log get() = Timber.componentLogger("display")
}
