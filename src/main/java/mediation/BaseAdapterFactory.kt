/*
 * Matches a factory by a case-insensitive network id and by a set of supported services.
 */
package mediation

import ad.kind.AdService
import adformat.getSiriusLogger

abstract class BaseAdapterFactory : AdapterFactory {

  abstract val adNetworkId: String?

  abstract val factoryImplementations: Set<AdService>

  override fun isMatchingFactory(adNetworkId: String, implementation: AdService): Boolean {
    val id = this.adNetworkId
    // A factory without a network id never matches, whatever arguments are passed.
    if (id == null) {
      getSiriusLogger().debug("No network was defined.")
      return false
    }
    return this.adNetworkId.equals(adNetworkId, ignoreCase = true) &&
        factoryImplementations.contains(implementation)
  }
}
