/*
 * Sealed waterfall pricing type whose one variant, AdMob, holds a list of BigDecimal price points.
 */
package ads.pricing

import androidx.annotation.RestrictTo
import java.math.BigDecimal

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed interface WaterfallPricing {
        data class AdMob(val wfPricePoints: List<BigDecimal>): WaterfallPricing
}
