/*
 * Contract for per-network ad adapter factories: matching a network id and service, creating
 * adapters, and optionally initializing the network SDK.
 */
package mediation

import ad.adapter.AdAdapter
import ad.adapter.CreationContext
import ad.kind.AdService
import ads.mediation.AdType
import android.content.Context
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

interface AdapterFactory {
  fun createAdapter(creationContext: CreationContext): AdAdapter?

  fun isMatchingFactory(adNetworkId: String, implementation: AdService): Boolean

  suspend fun initializeSdk(
      context: Context,
      adapterConfig: NavidAdConfig.AdAdapterConfig,
      adType: AdType,
  ): Boolean {
    // By default, initialization reports not done.
    return false
  }
}
