/*
 * Extra output on an AdCall: an AdMob ceil, or AdMobPro mediation group id and price.
 */
package ads.pricing

import java.math.BigDecimal

interface OutputExt {

    data class AdMob(val ceil: BigDecimal) : OutputExt

    data class AdMobPro(
        val mediationGroupId: String,
        val mediationGroupPrice: BigDecimal
    ) : OutputExt

}
