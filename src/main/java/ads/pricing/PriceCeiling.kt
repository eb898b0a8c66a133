/*
 * Sealed price ceiling type whose one variant, AdMob, carries a BigDecimal ceiling.
 */
package ads.pricing

import androidx.annotation.RestrictTo
import java.math.BigDecimal

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed interface PriceCeiling {
        data class AdMob(
                val ceil: BigDecimal,
        ): PriceCeiling
}
