/*
 * Bundles the settings an ad adapter is built from: its ad unit, provider and network identity,
 * timeout, filters, placements, payload and pricing values. The timeout and provider type are
 * derived once, when the object is built. The provider-dependent network name is worked out again
 * on each read.
 */
package ads.adapter

import norbedex.AdapterFilter
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.sirius.api.ValuationMethod
import adunit.AdUnit
import ads.type.AdSourceType
import java.util.concurrent.TimeUnit

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class CommonAdapterCreationContext(
    val adUnit: AdUnit,
    val adProviderId: String,
    val adNetworkName: String,
    val isIba: Boolean,
    private val adapterTimeoutSecs: Int,
    val factoryImplId: String,
    val adAdapterType: AdAdapterType?,
    val norbeDex: List<AdapterFilter>,
    val placements: Map<String, String>,
    val payload: Map<String, Any>,
    val score: Double,
    private val tailMediationAdjustmentFactor: Double?,
    private val adjustmentFactor: Double?,
    val expectedCPM: Double?,
    val valuationMethod: ValuationMethod?
  ) {
  /**
   * Converts the configured seconds to milliseconds, for example 5 becomes 5000.
   */
  val adapterTimeoutMillis = TimeUnit.SECONDS.toMillis(adapterTimeoutSecs.toLong())
  /**
   * Looked up from factoryImplId, so equal factory ids give the same provider type.
   */
  val adProvider: AdSourceType = AdSourceType.fromId(factoryImplId)
  val networkName = adNetworkName

  // The network name is only reported for these provider types.
  val adNetworkNameForProvider: String?
    get() = if (listOf(AdSourceType.NIMBUS, AdSourceType.MEDIATION, AdSourceType.TM).contains(adProvider)) {
      adNetworkName
    } else {
      null
    }
}
