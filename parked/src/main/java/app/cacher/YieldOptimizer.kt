package app.cacher

import android.app.Activity
import androidx.annotation.RestrictTo
import ads.selection.AdFormat
import ads.selector.SelectorControllerContext
import ad.storage.AdStorageController
import app.service2.AppService
import com.elvelin.inventory.navidad.core.common.FinishReason
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.math.BigDecimal

/**
 * Orchestrates Yield Optimizer operations (cache, selection, revenue tracking).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface YieldOptimizer {

    /**
     * Runs one yield-optimized selection cycle for the given ad unit.
     *
     * Builds caching components (adapters, loader, [AdCacher]) on first call or when
     * [config] changes. Starts [AdCacher] loading, waits for fill,
     * and returns the result.
     */
    suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: AdFormat,
        adStorageController: AdStorageController,
        appServices: AppService,
        selectorControllerContext: SelectorControllerContext,
    ): FinishReason

    /** Records revenue for an ad call result. */
    fun recordRevenue(adProviderId: String, revenue: BigDecimal)

    /**
     * Releases the adapter of [adProviderId] after its ad has been displayed or dismissed.
     */
    fun releaseProvider(adProviderId: String)

    /**
     * Tells the cacher that an ad show was requested.
     */
    fun flush()

    /**
     * Notifies that the ad of [adProviderId] was closed; [onProcessed] reports whether it was handled.
     */
    fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit = {})
}
