/*
 * Builds one mediation block per configured block item, in configuration order. Each block gets
 * its index and the adapters the adapter registry returns for it. When the selector is enabled, it
 * also gets processors from the selector registry. The item's implementationId picks the block
 * class, and all four classes take the same constructor arguments. A missing block configuration
 * gives an empty list.
 */
package ads.block

import ad.adapter.AdAdapterProvider
import ad.selection.AdUnitSpec
import ad.selection.MediationType
import ad.selection.SelectorProvider
import adformat.siriusLogger
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.util.Locale

internal object MediationBlockFactory {

  fun createBlocks(
    adUnitConfig: NavidAdConfig.AdUnitConfig,
    adSelectorConfig: NavidAdConfig.AdSelectorConfig,
    publisherAdConfig: AdUnitSpec,
    adAdapterRegistry: AdAdapterProvider,
    adSelectorRegistry: SelectorProvider,
    selector: MediationType,
    taskExecutorService: TaskExecutor,
  ): List<MediationBlockContract> {
    return adSelectorConfig.blockConfig?.blockConfigs?.mapIndexed { index, blockItem ->
      val adAdapters = adAdapterRegistry.getBlockAdapters(
        blockItemConfig = blockItem,
        config = adUnitConfig,
        publisherAdConfig = publisherAdConfig,
        adSelectorConfig = adSelectorConfig,
        taskExecutorService = taskExecutorService
      )
      siriusLogger.debug("[BlockRegistry] - Ad adapters for block ${blockItem.implementationId} - ${adAdapters.size}")
      // With the selector disabled, blocks receive null processors.
      val selectorProcessors = if (selector.isEnabled) {
        adSelectorRegistry.getMediationProcessors(
          config = blockItem,
          adUnit = publisherAdConfig.adUnit,
          adAdapters = adAdapters,
          taskExecutorService = taskExecutorService
        )
      } else null

      // Upper-cased with Locale.ROOT so matching does not depend on the device locale, e.g.
      // "hb_bidding" maps to HB_BIDDING. An id naming no BlockType makes valueOf throw
      // IllegalArgumentException, which stops building all blocks.
      val blockType = BlockType.valueOf(blockItem.implementationId.uppercase(Locale.ROOT))

      // This when is the lambda's result, so it must cover every BlockType; adding a type needs a
      // branch here.
      when (blockType) {
        BlockType.HB_BIDDING -> {
          HBBiddingMediationBlock(
            blockType = blockType,
            blockConfigurationItem = blockItem,
            blockIndex = index,
            selector = selector,
            adAdapters = adAdapters,
            processor = selectorProcessors
          )
        }

        BlockType.SDK_WATERFALL -> {
          ClearingPriceBlock(
            blockType = blockType,
            blockConfigurationItem = blockItem,
            blockIndex = index,
            selector = selector,
            adAdapters = adAdapters,
            processor = selectorProcessors
          )
        }

        BlockType.TAIL_MEDIATION -> {
          TailMediationBlock(
            blockType = blockType,
            blockConfigurationItem = blockItem,
            blockIndex = index,
            selector = selector,
            adAdapters = adAdapters,
            processor = selectorProcessors
          )
        }

        BlockType.OFFLINE -> {
          OfflineBlock(
            blockType = blockType,
            blockConfigurationItem = blockItem,
            blockIndex = index,
            selector = selector,
            adAdapters = adAdapters,
            processor = selectorProcessors
          )
        }
      }
    } ?: emptyList()
  }
}
