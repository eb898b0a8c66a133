package ads.pricing

import java.math.BigDecimal
import kotlin.random.Random

/**
 * Snapshot used to determine the next price discovery action.
 *
 * @property pool The full list of all registered ad calls. Source from which the active calls will
 * be chosen.
 * @property active The subset of the pool that currently has availability to make ad calls.
 * @property cachedPrices The current cached prices.
 *
 * @see PriceDiscoveryCallback
 */
class PriceDiscoveryContext(
    val pool: List<AdCall>,
    private val active: List<AdCall>,
    private val cachedPrices: List<BigDecimal>
) {

    /** Returns true if there is at least one ad call with availability to make ad calls. */
    fun hasActive(): Boolean = active.isNotEmpty()

    /** Returns an [AdCall] from the pool by the given ID. */
    fun findById(id: String): AdCall? =
        pool.find { it.id == id }

    /** Returns the highest price in the cache. */
    fun maxCachedPrice(): BigDecimal? =
        cachedPrices.maxWithOrNull(BigDecimal::compareTo)

    /** Returns a random [AdCall] from the full pool. */
    fun firstInPool(): AdCall? =
        pool.randomOrNull(Random.Default)

    /** Returns a random [AdCall] of type [CallType.AdMobPro] from the pool. */
    fun findFirstIdle(): AdCall? =
        pool.filter { it.callType is CallType.AdMobPro }.randomOrNull(Random.Default)

    /** Returns a random [AdCall] of type [CallType.Dynamic] from the pool. */
    fun findFirstBusy(): AdCall? =
        pool.filter { it.callType is CallType.Dynamic }.randomOrNull(Random.Default)

    /** Returns a new context with the given lists, keeping the cached prices unless given. */
    fun copy(
        pool: List<AdCall>,
        active: List<AdCall>,
        cachedPrices: List<BigDecimal> = this.cachedPrices
    ): PriceDiscoveryContext = PriceDiscoveryContext(pool, active, cachedPrices)

    /**
     * Lists only the IDs of pool and active calls, not the calls themselves, so the text stays
     * short.
     */
    override fun toString(): String = buildString {
        val poolIDs = pool.map { it.id }
        val activeIDs = active.map { it.id }
        // The initializer still reads the cachedPrices property, because the local is not in scope
        // until after its declaration; the lines below then use the formatted local.
        val cachedPrices = cachedPrices.formatList()
        append("PriceDiscoveryContext(")
        append("poolIDs=${poolIDs}")
        append(", activeIDs=${activeIDs}")
        // This is the formatted text, not the raw list.
        append(", cachedPrices=${cachedPrices}")
        append(")")
    }
}
