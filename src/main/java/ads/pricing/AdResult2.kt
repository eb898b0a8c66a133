/*
 * Outcome of an ad call: no fill, or a fill with an optional price.
 */
package ads.pricing

import java.math.BigDecimal

sealed interface AdResult2 {

    data object NoFill : AdResult2

    data class Fill(val price: BigDecimal?) : AdResult2 {
        override fun toString(): String = "Fill(price=${price.toPlainOrNull()})"
    }

}
