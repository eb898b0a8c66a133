/*
 * Builds the ControllerRegistry from three storage-controller factories, passing them in the order
 * default, banner, mrec.
 */
package ads.di

import ads.banner2.BannerAdStorageController
import ads.mrec2.ClosedAdEventReporter
import ads.registry.ControllerRegistry
import app.ads.storage.AdStorageControllerImpl

object AdControllerRegistryModule {
    fun createAdControllerRegistry(
        defaultFactory: AdStorageControllerImpl.Factory,
        bannerFactory: BannerAdStorageController.Factory,
        mrecFactory: ClosedAdEventReporter.Factory,
    ): ControllerRegistry {
        // Arguments are positional, so this order must track the ControllerRegistry constructor's
        // order.
        return ControllerRegistry(
            defaultFactory,
            bannerFactory,
            mrecFactory,
        )
    }
}
