package ads.pricing

import java.math.BigDecimal

/**
 * A mediation group offered to AdMob Pro: its [id] and the fixed [price] it runs at.
 */
data class MediationGroup(val id: String, val price: BigDecimal)
