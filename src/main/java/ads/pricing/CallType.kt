/*
 * Kind of AdCall: a fixed floor price, Dynamic, or AdMobPro.
 */
package ads.pricing

import java.math.BigDecimal

sealed interface CallType {

    data class Fixed(val floorPrice: BigDecimal) : CallType
    data object Dynamic : CallType
    data object AdMobPro : CallType

}
