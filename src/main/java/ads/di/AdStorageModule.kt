/*
 * Turns one ControllerRegistry into display registries and result processors, and each method
 * wraps that same registry in a new object. Their return types match the adDisplayRegistry,
 * bannerAdDisplayRegistry, adUnitResultProcessor and bannerAdUnitResultProcessor parameters of
 * RendererModule.createAdRenderer.
 */
package ads.di

import ad.display.AdDisplayRegistry
import ad.display.AdUnitResultProcessor
import ad.display.AdUnitResultProcessorImpl
import ads.banner.ShownTimeProcessor
import ads.banner2.AdDisplayStrategyProvider
import ads.registry.ControllerRegistry
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategyProvider as DefaultAdDisplayRegistry

internal interface AdStorageModule {
    companion object Factory {
        /**
         * Two classes here are named AdDisplayStrategyProvider. This method builds the one
         * imported under the alias DefaultAdDisplayRegistry, and the ads.banner2 class is used in
         * the next method.
         */
        @JvmStatic
        fun createAdDisplayRegistry(adStorageControllerRegistry: ControllerRegistry): AdDisplayRegistry =
            DefaultAdDisplayRegistry(adStorageControllerRegistry)

        @JvmStatic
        fun createBannerAdDisplayRegistry(adStorageControllerRegistry: ControllerRegistry): AdDisplayRegistry =
            AdDisplayStrategyProvider(adStorageControllerRegistry)

        @JvmStatic
        fun createAdUnitResultProcessor(adStorageControllerRegistry: ControllerRegistry): AdUnitResultProcessor =
            AdUnitResultProcessorImpl(adStorageControllerRegistry)

        @JvmStatic
        fun createBannerAdUnitResultProcessor(adStorageControllerRegistry: ControllerRegistry): ShownTimeProcessor =
            ShownTimeProcessor(adStorageControllerRegistry)
    }
}
