/*
 * Declares callbacks keyed by ad id for display start, show, dismissal, failure and BigDecimal
 * revenue; the failure callback also takes a completion that receives a granted flag.
 */
package app.ads.display

import androidx.annotation.RestrictTo
import java.math.BigDecimal

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface DisplayCallback {

  fun onAdDisplayStarted(id: String)

  fun onShowStarted()

  fun onAdDismissed(id: String)

  fun onAdShown(id: String)

  fun onAdShowFailed(id: String, onComplete: (granted: Boolean) -> Unit = {})

  fun onAdRevenue(id: String, revenue: BigDecimal)
}
