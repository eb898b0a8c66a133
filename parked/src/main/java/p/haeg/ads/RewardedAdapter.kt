/*
 * VAST parser fixed to the REWARDED format, running on the main dispatcher unless another is
 * passed.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class RewardedAdapter(
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.Main
) : VastParser(
    adFormatConst = AdFormat.REWARDED,
    coroutineDispatcher = coroutineDispatcher
)
