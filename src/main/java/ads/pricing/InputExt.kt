/*
 * Extra input on an AdCall; the AdMob variant carries WF price points.
 */
package ads.pricing

import java.math.BigDecimal

interface InputExt {

    data class AdMob(val wfPricePoints: List<BigDecimal>) : InputExt

}
