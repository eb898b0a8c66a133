/*
 * Runs a header-bidding block in which loader processors gather RTB tokens, bid and record a
 * winning context, and renderer processors load only when that winning context supports their
 * adapter. runSelection prepares every processor, hands off to the base block's selection, then
 * clears the shared token map and shrinks the remaining timeout. resolveProcessor fills the token
 * map before each RTB loader's loadAd, and collectTokens filters it per adapter. loadProcessor
 * stores the winning context, score and result that nextAction and later renderer results read.
 * The two-pass flow is tracked in blockIteration, which moves from FIRST to SECOND at the first
 * renderer seen.
 */
package ads.block

import android.app.Activity
import ad.adapter.AdAdapter
import ad.selection.MediationType
import ad.selection.RtbTokenGenerator
import ads.selection.SelectionContext
import ads.selection.SelectorControllerContext
import ads.selection2.AdSelectorProcessor
import app.rtb.RtbBiddingSource
import app.rtb.notification.BidData
import adformat.siriusLogger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

internal class HBBiddingMediationBlock(
  blockType: BlockType,
  blockConfigurationItem: NavidAdConfig.BlockItemConfig,
  blockIndex: Int,
  selector: MediationType,
  adAdapters: List<AdAdapter>,
  processor: List<AdSelectorProcessor>?,
) : AdBlock(blockType, blockConfigurationItem, blockIndex, selector, adAdapters, processor) {
  /**
   * A five-second Duration that bounds processor preparation as a whole and also each token fetch.
   */
  val timeoutMillis = 5.seconds

  /**
   * RTB tokens keyed by bidder, gathered across loaders within one selection and cleared after it;
   * collectTokens gives each adapter only its own bidders' entries.
   */
  val tokens: MutableMap<String, Any> = mutableMapOf()

  /**
   * Score of the last loaded loader; renderer results reuse it because they carry no score of
   * their own.
   */
  private var lastScore: Double? = null

  /**
   * Bid data of the last loaded loader; nextAction loads a renderer only if this supports the
   * renderer's adapter name.
   */
  private var winningContext: BidData? = null

  private val requester: RtbTokenGenerator by lazy { RtbTokenGenerator() }

  private fun preLoadProcessors(
    activity: Activity,
    selectionContext: SelectionContext
  ) {
    // Does nothing without a controller context. All processors share one timeout, and runCatching
    // swallows both the timeout and any prepareLoad failure, so selection goes on with whatever
    // was prepared; runBlocking holds the calling thread meanwhile.
    selectionContext.selectorControllerContext?.let { selectorControllerContext ->
      runBlocking {
        runCatching {
          withTimeout(timeout = timeoutMillis) {
            processors?.forEachIndexed { processorIndex, processor ->
              processor.prepareLoad(
                selectionContext = selectionContext,
                selControllerCtx = selectorControllerContext,
                activity = activity,
                requestIndex = processorIndex
              )
            }
          }
        }.getOrNull()
      }
    }
  }

  private fun preloadHBTokensWithTimeout(
    activity: Activity,
    processor: AdSelectorProcessor
  ) {
    runBlocking {
      // On timeout the fetch is dropped and tokens keeps only entries gathered earlier; the
      // current map is also passed to the generator.
      withTimeoutOrNull(timeoutMillis) {
        val rtbToken = requester.getRtbImpressionExtension(
          activity = activity,
          processor = processor,
          adAdapters = adAdapters,
          rtbImpressionExtension = tokens
        ).orEmpty()
        tokens.putAll(rtbToken)
      }
    }
  }

  /**
   * Floor price for HB_LOADER processors is the pending callback's clearing value scaled by the
   * block weight, e.g. 2.0 × 0.8 = 1.6; any other type, or no clearing value, gives no floor.
   */
  private fun calculateScore(processor: AdSelectorProcessor): Double? {
    if (processor.type == AdSelectorProcessor.ProcessorType.HB_LOADER) {
      pendingCallback?.clearingValue?.let { clearingValue ->
        return (clearingValue * weight)
      }
    }
    return null
  }

  private fun collectTokens(
    selectorControllerContext: SelectorControllerContext,
    processor: AdSelectorProcessor
  ): Map<String, Any> {
    // Adapters that already yield a loader result for this ad unit get no tokens.
    if (processor.adAdapter.createLoaderResult(adUnit = processor.adUnit) != null) {
      return mutableMapOf()
    }
    // Adapters that are not an RtbBiddingSource have no bidder keys, so they also get an empty
    // map.
    val biddersKeys = (processor.adAdapter as? RtbBiddingSource)?.getBidders2()?.keys.orEmpty()

    // Only the tokens of bidders configured for this adapter are passed on
    val selectedTokens = tokens.filter { biddersKeys.contains(it.key) }.toMap()

    if (selectedTokens.isNotEmpty()) {
      // Logs at most 30 characters of each token value.
      siriusLogger.debug(
        "[RTB] Generated tokens: ${selectorControllerContext.adUnit.unitId}" +
          ";${processor.adAdapter.adapterName}; " +
          "${selectedTokens.map { "${it.key} to ${it.value.toString().take(30)}..." }}}}"
      )
    }

    return selectedTokens
  }

  override fun runSelection(
    activity: Activity,
    selectionContext: SelectionContext,
    selectorControllerContext: SelectorControllerContext,
    callback: MediationBlockResult?
  ) {
    // Example: with 10 s left and a selection taking 3 s, the block's timeout becomes 7 s.
    val oldTimeout = timeout
    val startTimestamp = TimeSource.Monotonic.markNow()
    // A second pass drops the previous pass's result before the processors run again.
    if (blockIteration == BlockIteration.SECOND) {
      result = null
    }
    preLoadProcessors(activity, selectionContext)
    super.runSelection(activity, selectionContext, selectorControllerContext, callback)
    // Tokens are scoped to one selection, so clearing here keeps stale tokens out of the next run.
    tokens.clear()
    // Time left of the block's budget after this selection
    timeout = oldTimeout - startTimestamp.elapsedNow()
  }

  override fun nextAction(processor: AdSelectorProcessor): BlockAction {
    var action = BlockAction.LOAD

    // Non-renderer processors always load. The first renderer seen in FIRST switches the block to
    // SECOND and yields STOP. Because the iteration has already switched, the check below can
    // still turn that into LOAD when the winning context supports the renderer. In SECOND,
    // renderers are skipped unless the winning context supports them.
    if (processor.type == AdSelectorProcessor.ProcessorType.HB_RENDERER) {
      action = BlockAction.SKIP
      if (blockIteration == BlockIteration.FIRST) {
        blockIteration = BlockIteration.SECOND
        siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Stopping first iteration, no more loaders to load")
        action = BlockAction.STOP
      }

      winningContext?.takeIf {
        blockIteration == BlockIteration.SECOND &&
          it.supportsRenderer((processor.adAdapter).adapterName)
      } ?: return action

      action = BlockAction.LOAD
    }

    return action
  }

  override fun resolveProcessor(
    processor: AdSelectorProcessor,
    selectorControllerContext: SelectorControllerContext,
    activity: Activity
  ): AdSelectorProcessor.LoadState {
    // Only RTB-capable loaders and pre-loaders fetch tokens, and the fetch runs before
    // collectTokens is evaluated in the loadAd arguments, so its results are included.
    if ((processor.type == AdSelectorProcessor.ProcessorType.HB_LOADER && processor.adAdapter is RtbBiddingSource)
      || (processor.type == AdSelectorProcessor.ProcessorType.HB_PRE_LOADER && processor.adAdapter is RtbBiddingSource)
    ) {
      preloadHBTokensWithTimeout(activity, processor)
    }
    return processor.loadAd(
      selectionContext = newSelectionContext,
      selectorControllerContext = selectorControllerContext,
      activity = activity,
      requestIndex = index,
      rtbImpressionExtension = collectTokens(selectorControllerContext, processor),
      null,
      floorPrice = calculateScore(processor),
      scoreAdjustmentFactor = weight,
    )
  }

  override fun loadProcessor(
    processor: AdSelectorProcessor,
    processorState: AdSelectorProcessor.LoadState
  ) {
    // States other than LOADED leave the winning context, score and result unchanged.
    if (processorState == AdSelectorProcessor.LoadState.LOADED) {
      when (processor.type) {
        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> {
          siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Loader score = ${processor.adAdapter.score ?: 0.0}, c = $weight, best previous score ${pendingCallback?.clearingValue}")
          // Null when the adapter is not an RtbBiddingSource, which then keeps every renderer from
          // loading.
          winningContext = (processor.adAdapter as? RtbBiddingSource)?.winningContext
          lastScore = processor.adAdapter.score
          result = MediationBlockResult(
            processor,
            lastScore,
            newSelectionContext
          )
          siriusLogger.debug(
            "[Block][${processor.adUnit.adType}][$type] - Storing winning context from ${
              processor.adAdapter.adapterName}"
          )
        }

        AdSelectorProcessor.ProcessorType.HB_LOADER -> {
          // The 0.0 default only affects the log; lastScore keeps a null score.
          val score = processor.adAdapter.score ?: 0.0
          siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Loader score = $score, c = $weight, best previous score ${pendingCallback?.clearingValue}")
          winningContext = (processor.adAdapter as? RtbBiddingSource)?.winningContext
          lastScore = processor.adAdapter.score
          result = MediationBlockResult(
            processor,
            lastScore,
            newSelectionContext
          )
          siriusLogger.debug(
            "[Block][${processor.adUnit.adType}][$type] - Storing winning context from ${
              processor.adAdapter.adapterName}"
          )
        }
        else -> {
          // Only a loaded processor of a non-loader type, such as a renderer, marks the block
          // ready; its result reuses the loader's lastScore.
          isReady = true
          result = MediationBlockResult(
            processor,
            lastScore,
            newSelectionContext
          )
          siriusLogger.debug("[Block][${processor.adUnit.adType}][$type] - Loaded renderer ${processor.adAdapter.adapterName}")
        }
      }
    }
  }
}
