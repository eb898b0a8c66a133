/*
 * Decides whether a processor's adapter score reaches the previous block's clearing value
 * multiplied by an adjustment factor, logging only when it does.
 */
package ads.block

import adformat.siriusLogger
import ads.selection2.AdSelectorProcessor

/**
 * Whether the score of this processor reaches the clearing value of [blockResult] scaled by [adjustmentFactor]
 */
internal fun AdSelectorProcessor.isMoreValuable(
    blockType: BlockType,
    blockResult: MediationBlockResult?,
    adjustmentFactor: Double,
): Boolean {
    val score = adAdapter.score ?: 0.0
    // A missing score or result counts as 0.0, so with no result any non-negative score passes;
    // e.g. clearing 2.0 and factor 1.5 give 3.0, and a score of exactly 3.0 passes because the
    // test is >=.
    val bestScore = (blockResult?.clearingValue ?: 0.0) * adjustmentFactor
    val shouldUpdate = score >= bestScore
    if (shouldUpdate) siriusLogger.debug(
        "[Block][${adUnit.adType}][$blockType] - " +
                "${adAdapter.adapterName} more valuable than current best - " +
                "$shouldUpdate -> $score >= $bestScore (c=$adjustmentFactor, base=${blockResult?.clearingValue})",
    )
    return shouldUpdate
}
