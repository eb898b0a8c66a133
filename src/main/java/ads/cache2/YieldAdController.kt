/*
 * Defines the contract for a per-ad-unit yield controller. A caller sets a listener and runs the
 * suspending loadAd, which reports how loading ended as a FinishReason. After that, an ad is
 * referred to by its adInfo string for revenue reports, close notifications and release.
 */
package ads.cache2

import ad.selection.AdUnitSpec
import android.app.Activity
import app.ads.storage.AdStorageController
import app.ads2.AppService
import ads.selection.SelectorControllerContext
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.math.BigDecimal

interface YieldAdController {
    fun setListener(listener: BestAdListener?)

    suspend fun loadAd(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdUnitSpec,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext
    ) : FinishReason

    fun reportRevenue(adInfo: String, revenue: BigDecimal)

    fun destroy()

    /**
     * onAdReleased defaults to a no-op, so callers may omit it. The Boolean it receives comes from
     * the implementation.
     */
    fun notifyAdClosed(adInfo: String, onAdReleased: (Boolean) -> Unit = {})

    fun releaseAd(adInfo: String)
}
