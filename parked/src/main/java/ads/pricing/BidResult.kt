/*
 * Represents a bid outcome: either no fill, or a fill with a nullable price that toString prints
 * through formatPrice.
 */
package ads.pricing

import androidx.annotation.RestrictTo
import java.math.BigDecimal

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed interface BidResult {
        data object NoFill: BidResult

        data class Fill(val price: BigDecimal?): BidResult {
                override fun toString(): String = "Fill(price=${formatPrice(price)})"
        }
}
