package ads.cache

import ad.adapter.AdAdapter
import ads.pricing.PriceDiscoveryCallback
import adinfo.AdInfoRecord
import java.math.BigDecimal

/** The events the [AdCacher] actor processes one at a time. */
internal sealed interface AdCommand {
    data class Load(val floorPrice: BigDecimal?, val callback: AdCallListener) : AdCommand
    data class LoadResult(val adCallId: String, val adapter: AdAdapter, val outcome: LoadOutcome) : AdCommand
    data class MarkRevenue(val adCallId: String, val revenue: BigDecimal) : AdCommand
    data class MarkShown(val adCallId: String) : AdCommand
    data object ShowRequested : AdCommand
    data object NotificationTimeoutExpired : AdCommand
    data object GraceExpired : AdCommand
    data object ExpiryCheck : AdCommand
    data class CachedAdConsumed(val adCallId: String) : AdCommand
    data class Deactivate(val adCallId: String, val onProcessed: (cached: Boolean) -> Unit) : AdCommand
    data class Reconfigure(
        val configuration: AdPoolConfig,
        val priceDiscovery: PriceDiscoveryCallback,
        val adapterFactories: Map<String, () -> AdAdapter?>,
    ) : AdCommand
    data class ForegroundChanged(val isForeground: Boolean) : AdCommand
    data object Shutdown : AdCommand

    /** How one ad call's load ended. */
    sealed interface LoadOutcome {
        data class Loaded(val adInfo: AdInfoRecord, val fillPrice: BigDecimal?) : LoadOutcome
        data class Failed(val error: FillResult2) : LoadOutcome
        data object Timeout : LoadOutcome
    }
}
