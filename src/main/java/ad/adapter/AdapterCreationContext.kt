/*
 * Immutable settings for creating one ad adapter; the timeout in milliseconds and the AdService
 * kind are both derived once, at construction, from raw constructor values.
 */
package ad.adapter

import ad.kind.AdService
import ads.mediation.AdUnit2
import adapter.filters.AdapterFilter
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.sirius.api.ValuationMethod
import java.util.concurrent.TimeUnit

data class AdapterCreationContext(
  val adUnit: AdUnit2,
  val adProviderId: String,
  val adNetworkName: String,
  val isIba: Boolean,
  private val adapterTimeoutSecs: Int,
  val factoryImplId: String,
  val adAdapterType: AdAdapterType?,
  val adapterFilters: List<AdapterFilter>,
  val placements: Map<String, String>,
  val payload: Map<String, Any>,
  val score: Double,
  private val tailMediationAdjustmentFactor: Double?,
  private val adjustmentFactor: Double?,
  val expectedCPM: Double?,
  val valuationMethod: ValuationMethod?,
) {

  /**
   * Converted once, so 5 seconds gives 5000 ms.
   */
  val timeoutMillis: Long = TimeUnit.SECONDS.toMillis(adapterTimeoutSecs.toLong())

  /**
   * Resolved once from factoryImplId, so later reads never parse it again.
   */
  val factoryKind: AdService = AdService.fromName(factoryImplId)

  fun supportedNetworkName(): String? {
    // Gives the network name only for NIMBUS, MEDIATION or TM kinds; any other kind gets null.
    return adNetworkName.takeIf {
      factoryKind in listOf(AdService.NIMBUS, AdService.MEDIATION, AdService.TM)
    }
  }

  val networkName: String = adNetworkName
}
