/*
 * Maps an AdCallConfig onto a NavidAdConfig.AdAdapterConfig field by field; only the load timeout
 * changes form.
 */
package ads.config

import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.DurationUnit

fun AdCallConfig.toNavidAdConfig(): NavidAdConfig.AdAdapterConfig {
  // Null stays null; otherwise only whole seconds are kept, so 2.9 seconds becomes 2.
  val adapterLoadTimeoutSecs = adapterLoadTimeout?.toInt(DurationUnit.SECONDS)
  return NavidAdConfig.AdAdapterConfig(
    sdkId = networkId,
    adProviderId = adCall,
    factoryImplementation = factoryImplementation,
    creativeContentType = creativeContentType,
    isIba = isIba,
    adapterLoadTimeoutSecs = adapterLoadTimeoutSecs,
    filterList = filterList,
    placement = placement,
    ext = ext,
    priceTarget = priceTarget,
    isDataSharingAllowed = isDataSharingAllowed,
    adAdapterType = adapterType
  )
}
