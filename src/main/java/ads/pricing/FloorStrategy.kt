/*
 * Chooses how a bid floor is set: dynamically, or fixed at a given price.
 */
package ads.pricing

import androidx.annotation.RestrictTo
import java.math.BigDecimal

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed interface FloorStrategy {
        data object Dynamic: FloorStrategy
        data class Fixed(val floorPrice: BigDecimal): FloorStrategy
}
