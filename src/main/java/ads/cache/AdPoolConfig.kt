package ads.cache

import ads.pricing.AdCall
import java.math.BigDecimal
import kotlin.time.Duration

/**
 * configuration for an ad pool.
 *
 * @property adCalls the ad calls of the pool; must not be empty and each must have a positive load timeout.
 * @property maxConcurrentAdCalls max ad calls in flight at once; must be >= 1.
 * @property timeoutGrace extra time allowed before timing out.
 */
class AdPoolConfig(
    val adCalls: List<AdCall>,
    val maxConcurrentAdCalls: Int = 1,
    val timeoutGrace: Duration = Duration.ZERO,
    /** sigma factor for the timeout grace; null = not set. */
    val timeoutGraceSigma: Double? = null,
    /** EMA factor for the timeout grace; null = not set. */
    val timeoutGraceEmaFactor: Double? = null,
    /** EMA decay alpha for the timeout grace. */
    val timeoutGraceEmaAlpha: Double = 0.3,
    /** upper limit on the EMA grace; null = not set. */
    val timeoutGraceEmaMax: Duration? = null,
    /** timeout for the notification phase; null = not set. */
    val notificationTimeout: Duration? = null,
    /** max loaded ads cached in this pool. clamped to [adCalls].size and to >= 0. */
    adCacheCapacity: Int = 1,
    /** per-pool no-fill thresholds. */
    val noFill: NoFillConfig = NoFillConfig(),
    /** minimum floor price threshold; must be >= 0 when set. */
    val minSettingFloorPriceThreshold: BigDecimal? = null,
    val updateOn: LoadMode = LoadMode.BOTH,
    /** per-pool cap on eCPM updates, clamped by [EcpmCapper]. */
    ecpmUpdateCap: BigDecimal? = null,
) {
    /**
     * e.g. capacity 5 with 3 ad calls gives 3, and -1 gives 0; an empty list yields 0 before init
     * rejects it.
     */
    val cacheCapacity: Int = adCacheCapacity.coerceAtMost(adCalls.size).coerceAtLeast(0)

    /**
     * the stored value is the clamped one; the constructor argument of the same name is not kept.
     */
    val ecpmUpdateCap: BigDecimal? = EcpmCapper.clampEcpmCap(ecpmUpdateCap)

    /**
     * runs after the property initializers above, so those are already computed when a check
     * throws.
     */
    init {
        require(adCalls.isNotEmpty()) { "adCalls must not be empty" }
        require(maxConcurrentAdCalls >= 1) { "maxConcurrentAdCalls must be >= 1" }
        require(adCalls.all { it.loadTimeout > Duration.ZERO }) { "all adCalls must have loadTimeout > 0" }
        // null means no threshold; zero is accepted.
        require(minSettingFloorPriceThreshold == null || minSettingFloorPriceThreshold.signum() >= 0) { "minSettingFloorPriceThreshold must be >= 0" }
    }
}
