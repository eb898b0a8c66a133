package ads.pricing

import java.math.BigDecimal
import ads.cache2.YieldOptimizerLog
import ads.pricing.hybrid.HybridUniversalPriceDiscovery

/**
 * Price discovery for AdMob Pro ad units.
 *
 * Each request takes the first free ad unit of the pool, offers the [MediationGroup]s to [inner] as
 * fixed-price calls, and returns the ad unit tagged with the mediation group [inner] picked, together
 * with the price [inner] picked.
 */
class AdMobProPriceDiscovery(
    groups: List<MediationGroup>,
    private val inner: HybridUniversalPriceDiscovery,
) : PriceDiscoveryCallback {
    /**
     * Mediation groups kept at construction: non-negative price, first occurrence of each
     * case-insensitive id.
     */
    private val groups: List<MediationGroup>

    /** One fixed-price [AdCall] per kept mediation group, handed to [inner] as its pool. */
    private val adUnits: List<AdCall>

    /** Marker call handed to [inner] as the active calls when the context has active calls. */
    private val admobUnits: List<AdCall>

    init {
        // Drop groups with a negative price; ids with unexpected characters are only logged.
        val valid = ArrayList<MediationGroup>()
        for (g in groups) {
            // signum ≥ 0 keeps zero-priced groups.
            val validPrice = g.price.signum() >= 0
            if (!validPrice) {
                logWarning("init: mediation group '${g.id}' has invalid price ${g.price.toPlainOrNull()}, dropped")
            }
            val validId = ID_REGEX.matches(g.id)
            if (!validId) {
                logWarning("init: mediation group id '${g.id}' has characters outside [A-Za-z0-9_]")
            }
            // Groups whose ids fail ID_REGEX are still kept; only a negative price drops a group.
            if (validPrice) {
                valid.add(g)
            }
        }
        // Drop case-insensitive duplicate ids; the first occurrence wins.
        val seen = HashSet<String>()
        val deduped = ArrayList<MediationGroup>()
        for (g in valid) {
            // lowercase() does not depend on the locale, so "Gold" and "gold" collide and the
            // earlier one wins.
            val key = g.id.lowercase()
            if (seen.add(key)) {
                deduped.add(g)
            }
        }
        // The count covers both kinds of drops. Example: four groups with one negative price and
        // one duplicate id log "2 … dropped".
        if (deduped.size != groups.size) {
            logWarning("init: ${groups.size - deduped.size} invalid/duplicate mediation groups dropped")
        }
        require(deduped.isNotEmpty()) { "AdMobProPriceDiscovery requires at least one valid mediation group" }
        this.groups = deduped
        // Each call's id is the group id verbatim, which is what lets step 3 map the inner pick
        // back to its group.
        adUnits =
            this.groups.map { group ->
                AdCall(
                    id = group.id,
                    callType = CallType.Fixed(group.price),
                )
            }

        admobUnits =
            listOf(
                AdCall(
                    id = "admob-pro-active-marker",
                    callType = CallType.Dynamic,
                ),
            )
        val groupDescriptions = this.groups.map { "${it.id}@${it.price.toPlainOrNull()}" }
        logInfo("init: groups=$groupDescriptions")
    }

    // Diagnostic log wrappers tagged with TAG.
    private fun logInfo(message: String) = YieldOptimizerLog.info(TAG, message)
    private fun logWarning(message: String) = YieldOptimizerLog.debug(TAG, message)

    override fun requestFloor(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // 1. Find the first free pool ad-unit.
        val first =
            context.findFirstIdle()
                ?: run {
                    // Returning here means inner is never consulted, so its state does not move.
                    logInfo("next: no free AdMobPro ad-unit in the pool; nothing to probe with")
                    return null
                }

        // 2. Let the inner discovery pick among the mediation groups.
        val innerContext = context.copy(adUnits, if (context.hasActive()) admobUnits else emptyList())
        // Inner sees the mediation groups as its pool instead of the real ad units.
        val picked = inner.requestFloor(innerContext, floorPrice)
        if (picked == null) {
            logInfo("next: inner picked no mediation group, floorPrice=${floorPrice.toPlainOrNull()}, context=$context")
            return null
        }
        val (pickedCall, price) = picked

        // 3. Map the picked call back to its mediation group.
        val group = groups.firstOrNull { it.id == pickedCall.id }
        if (group == null) {
            logWarning("next: inner returned call '${pickedCall.id}', which is not a mediation group; dropping the probe")
            return null
        }
        // compareTo ignores scale, so 1.0 against 1.00 raises no warning. The returned price is
        // the one inner picked, while the tag carries the group's own price.
        if (price.compareTo(group.price) != 0) {
            logWarning("next: mediation group '${group.id}' priced at ${group.price.toPlainOrNull()} was served at ${price.toPlainOrNull()}")
        }
        logInfo("next: ad-unit '${first.id}' -> mediation group '${group.id}' at ${price.toPlainOrNull()}")

        // 4. Return the free ad unit tagged with the chosen group.
        return first.copy(outputExt = OutputExt.AdMobPro(group.id, group.price)) to price
    }

    /** Delegates to [inner]. */
    override fun reset() {
        logInfo("clearState")
        inner.reset()
    }

    override fun reportResult(
        adCallId: String,
        requestedPrice: BigDecimal,
        result: AdResult2,
    ) {
        // Find the mediation group by price, for the log only.
        val roundPriceEntry = groups.firstOrNull { it.price.compareTo(requestedPrice) == 0 }
        // The match ignores scale. When several groups share a price, the first one in the list is
        // named.
        val roundPrice = roundPriceEntry?.id ?: "unknown"

        logInfo("update: adCallID=$adCallId, mediationGroup='$roundPrice', requestedPrice=${requestedPrice.toPlainOrNull()}, result=$result")

        inner.reportResult(adCallId, requestedPrice, result)
    }

    /**
     * Event data `{v:"1.0.0", t:"adMobPro", mGs:{id: price, ...}, iPD:{inner event data}}`, plus
     * `rG:{id: price}` of the chosen group when [outputExt] is an [OutputExt.AdMobPro].
     */
    override fun makeEventData(outputExt: OutputExt?): Map<String, Any?> {
        val innerPayload = inner.makeEventData()

        // Ids are unique after deduplication, so every kept group gets its own entry.
        val mGs =
            groups.associate { it.id to it.price }

        val outer: Map<String, Any?> =
            mapOf(
                "v" to "1.0.0",
                "t" to "adMobPro",
                "mGs" to mGs,
                "iPD" to innerPayload,
            )

        // Any other kind of OutputExt contributes no `rG`.
        val lastSeenOutputExt = outputExt as? OutputExt.AdMobPro
        val chosenGroup: Map<String, Any?> =
            lastSeenOutputExt?.let {
                mapOf("rG" to mapOf(it.mediationGroupId to it.mediationGroupPrice))
            } ?: emptyMap()

        // rG is not among the outer keys, so adding it overwrites nothing.
        return outer + chosenGroup
    }

    private companion object {
        const val TAG = "AdMobProPriceDiscovery"

        /** Allowed characters of a mediation group id; ids failing it are only logged. */
        val ID_REGEX = Regex("[A-Za-z0-9_]+")
    }
}
