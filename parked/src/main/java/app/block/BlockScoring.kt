/*
 * Compares an ad processor's adapter revenue against the best block result. A missing revenue or a
 * missing result counts as 0.0, and a debug line is logged only when the processor wins.
 */
package app.block

import ad.pipeline.AdProcessor
import ads.format.SiriusLogs
import androidx.annotation.RestrictTo

/**
 * Checks whether this processor's score reaches the score of [blockResult] scaled by [adjustmentFactor].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal fun AdProcessor.isMoreValuable(blockType: BlockType, blockResult: BlockResult?, adjustmentFactor: Double): Boolean {
    val loaderScore = adapter.revenue ?: 0.0
    val bestScore = blockResult?.score ?: 0.0
    // Example: revenue 1.2, best score 1.0 and factor 1.1 give 1.2 >= 1.1, so the result is true.
    // Equality also counts as more valuable.
    val result = loaderScore >= bestScore * adjustmentFactor

    if (result) {
        var message = "[Block][${adUnit.id}][$blockType] - ${adapter.adUnitId}"
        message += " more valuable than current best - $result"
        message += " -> $loaderScore >= ${bestScore * adjustmentFactor}"
        message += " (c=$adjustmentFactor, base=${blockResult?.score})"
        SiriusLogs.logger.debug(message)
    }
    return result
}
