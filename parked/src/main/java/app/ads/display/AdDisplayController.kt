package app.ads.display

import ad.storage.AdResult
import ad.storage.AdResultState
import ads.adapter.AdAdapter
import ads.adapter.AdapterEventListener
import ads.callback.AdCallbackParams
import ads.callback.AdEventCallback
import ads.format.AdFormat
import ads.format.SiriusLogs
import app.errors.SdkError
import app.errors.ShowErrorCode
import app.service.Analytics
import app.service2.AppService
import events.createEvent
import logging.Logger
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.AdInfo
import units.AdUnit2

/**
 * Base for controllers that pick an ad result through the configured display strategy and pass
 * adapter events on to callback and displayCallback.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class AdDisplayController(
  adDisplayRegistry: AdDisplayRegistry,
  adUnitResultProcessor: AdUnitResultProcessor,
  taskExecutorService: TaskExecutor,
  protected val appServices: AppService,
) : AdapterEventListener {

  private val displayRegistry: AdDisplayRegistry = adDisplayRegistry
  protected val resultProcessor: AdUnitResultProcessor = adUnitResultProcessor
  protected val taskExecutor: TaskExecutor = taskExecutorService

  /**
   * A callback that is notified of ad events.
   */
  open var callback: AdEventCallback? = null

  /**
   * A [DisplayCallback] that can be used to listen for ad events.
   */
  var displayCallback: DisplayCallback? = null
    private set

  protected abstract val adUnit: AdUnit2

  fun setCallback(value: DisplayCallback?) {
    displayCallback = value
  }

  /**
   * Returns null when no config is loaded yet, when converting it throws, or when no ad unit entry
   * matches. Ids compare ignoring case, so "Banner_1" matches "banner_1".
   */
  private fun readAdDisplayStrategyFromConfig2(): NavidAdConfig.DisplayStrategyConfig? {
    val configState = appServices.configService.inventoryConfig.value
    if (configState == null) {
      return null
    }
    val config = configState
    val adUnitConfig = try {
      config.toNavidAdConfig().adUnits
        .find { it.adUnitId.equals(adUnit.id, ignoreCase = true) }
    } catch (exception: Exception) {
      Logger.error(exception, "$adUnit DisplayController readAdDisplayStrategyFromConfig() - error parsing config")
      return null
    }
    if (adUnitConfig == null) {
      Logger.debug("$adUnit DisplayController readAdDisplayStrategyFromConfig() - no display strategy")
      return null
    }
    Logger.debug("$adUnit DisplayController readAdDisplayStrategyFromConfig() - ${adUnitConfig.displayStrategyConfig.name}")
    return adUnitConfig.displayStrategyConfig
  }

  /**
   * Returns null when no strategy resolves or the strategy holds no result. The retrieved event
   * fires only for a non-null result and only when fireEvent is set.
   */
  protected fun fetchAdResult(fireEvent: Boolean): AdResult? {
    val displayStrategy = displayStrategy ?: run {
      Logger.debug("AdDisplayStrategy null - Exit")
      return null
    }
    val adResult = displayStrategy.adResult ?: run {
      Logger.debug("AdResult is null")
      Logger.debug("showAd() - Exit")
      return null
    }
    if (fireEvent) fireAdRetrieved(adResult)
    return adResult
  }

  protected fun fireAdRetrieved(adResult: AdResult) {
    // displayStrategy recomputes on every read, so it is read once here. This keeps the checked
    // strategy and the logged name the same.
    val strategy = displayStrategy
    if (strategy == null) {
      SiriusLogs.logger.warn("Display strategy null")
      return
    }
    val adAdapter = adResult.adAdapter
    // Without a request context no elapsed time can be computed, so the event is skipped.
    val requestContext = adAdapter.requestContext ?: return
    // A null or non-positive startedAt falls back to createdAt. For example, createdAt 1000,
    // startedAt 0 and retrievedAt 1500 give 500.
    val requestAt = requestContext.startedAt?.takeIf { it > 0L } ?: requestContext.createdAt
    val event = createEvent(
      "int-ad-retrieved",
      adAdapter,
      requestContext.retrievedAt - requestAt,
      displayStrategy = strategy.name.id,
    )
    appServices.lifecycleTelemetry.track(event)
  }

  @UiThread
  override fun onAdapterLoading(adAdapter: AdAdapter) {
    taskExecutor.shutdown()
    callback?.onAdHidden(adAdapter.adInfo, AdCallbackParams.fromAdapter(adAdapter))
  }

  @UiThread
  override fun onAdapterReady(adAdapter: AdAdapter) {
    taskExecutor.shutdown()
    SiriusLogs.logger.debug(AdFormat.logMarkerFor(adUnit), "Ad dismissed: ${adAdapter.adUnitId}")
    displayCallback?.onAdDismissed(adAdapter.adUnitId)
    callback?.onAdClicked(adAdapter.adInfo, AdCallbackParams.fromAdapter(adAdapter))
  }

  @UiThread
  override fun onAdapterStarted(adAdapter: AdAdapter) {
    taskExecutor.shutdown()
    callback?.onAdExpired(adAdapter.adInfo, AdCallbackParams.fromAdapter(adAdapter))
  }

  @UiThread
  override fun onAdapterFailed(adAdapter: AdAdapter?, error: SdkError) {
    taskExecutor.shutdown()
    SiriusLogs.logger.debug(AdFormat.logMarkerFor(adUnit), "Ad show failed: ${adAdapter?.adUnitId ?: "null"} [$error]")
    // displayCallback needs an id, so a failure without an adapter reaches only callback.
    adAdapter?.adUnitId?.let { displayCallback?.onAdShowFailed(it) }
    callback?.onAdShowFailed(
      adAdapter?.adInfo,
      error,
      AdCallbackParams.fromAdapter(adAdapter)
    )
  }

  @UiThread
  override fun onAdapterClosed(adAdapter: AdAdapter) {
    taskExecutor.shutdown()
    SiriusLogs.logger.debug(AdFormat.logMarkerFor(adUnit), "Ad clicked: ${adAdapter.adUnitId}")
    callback?.let { adEventCallback ->
      adEventCallback.onAdShown(adAdapter.adInfo, AdCallbackParams.fromAdapter(adAdapter))
      if (adAdapter.isLoaded) {
        adEventCallback.onAdLoadFailed(adUnit)
      }
    }
  }

  @UiThread
  override fun onAdapterCleaned(adAdapter: AdAdapter) {
    Logger.info("$adUnit DisplayController adShown(${adAdapter.adUnitId})")
    taskExecutor.shutdown()
    callback?.let { adEventCallback ->
      adEventCallback.onAdRewarded(adAdapter.adInfo, AdCallbackParams.fromAdapter(adAdapter))
      Analytics.track("lastShownAdProviderFor", adAdapter.networkName, adUnit.type)
      val revenuePartner = adAdapter.stringExtras["revenuePartner"]
      Analytics.track("lastShownAdBidderFor", revenuePartner ?: "null", adUnit.type)
    }
  }

  override fun onAdapterShown(adAdapter: AdAdapter) {
    callback?.onAdImpression(adAdapter.adInfo, AdCallbackParams.fromAdapter(adAdapter))
  }

  @UiThread
  override fun onAdapterImpression(adAdapter: AdAdapter, details: AdInfo?) {
    taskExecutor.shutdown()
    SiriusLogs.logger.debug(AdFormat.logMarkerFor(adUnit), "Ad revenue: ${adAdapter.adUnitId}")
    // Revenue is forwarded only when both the impression value and its amount are present.
    adAdapter.adInfo.adImpressionValue?.value?.let { revenue ->
      displayCallback?.onAdRevenue(adAdapter.adUnitId, revenue)
    }
    // Impression details, when given, take precedence over the adapter's own adInfo.
    callback?.onAdStarted(
      details ?: adAdapter.adInfo,
      AdCallbackParams.fromAdapter(adAdapter)
    )
  }

  @UiThread
  protected fun notifyAdNotReady() {
    Logger.debug("fireAdNotReady")
    // AD_NOT_READY goes through the failure path with no adapter, so displayCallback gets no
    // id-based notice.
    onAdapterFailed(null, SdkError(ShowErrorCode.AD_NOT_READY))
  }

  /**
   * Reread on every access, so config changes apply on the next read. Falls back to "BEST_RANK"
   * when config gives no strategy. It can still be null if the registry finds no match.
   */
  protected val displayStrategy: AdDisplayStrategy?
    get() {
      val displayStrategyConfig =
        readAdDisplayStrategyFromConfig2() ?: NavidAdConfig.DisplayStrategyConfig("BEST_RANK")
      return displayRegistry.findStrategy(adUnit, displayStrategyConfig)
    }

  /**
   * The task goes to the executor first. The result is then marked with state and handed to the
   * processor on the calling thread.
   */
  protected fun completeAdUnitResult(
    adUnitResult: AdResult,
    task: Runnable,
    state: AdResultState,
  ) {
    taskExecutor.runOnBackgroundThread(task)
    adUnitResult.state = state
    resultProcessor.processResult(adUnit, adUnitResult)
  }

  @UiThread
  protected fun notifyAdWillShow(adAdapter: AdAdapter) {
    taskExecutor.shutdown()
    SiriusLogs.logger.debug(AdFormat.logMarkerFor(adUnit), "Ad will show: ${adAdapter.adUnitId}")
    callback?.onAdClosed(adAdapter.adInfo)
  }
}
