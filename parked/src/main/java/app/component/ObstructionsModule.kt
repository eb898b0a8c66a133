/*
 * Assembles the obstruction providers in a fixed order: the config provider flagged true first,
 * then the cutout and manufacturer providers, then the config provider flagged false, and the
 * default provider last.
 */
package app.component

import app.async.SuspendProvider
import app.display.ObstructionsProvider
import app.obstructions.ConfigObstructionsProvider
import app.obstructions.CutoutObstructionsProvider
import app.obstructions.DefaultObstructionsProvider
import app.obstructions.ManufacturerObstructionsProvider

interface ObstructionsModule {
    companion object {
        fun createObstructions(
            config: SuspendProvider,
            androidApiObstructionsProvider: CutoutObstructionsProvider,
            manufacturerObstructionsProvider: ManufacturerObstructionsProvider,
            defaultObstructionsProvider: DefaultObstructionsProvider,
        ): List<ObstructionsProvider> {
            // Both config providers read the same config and differ only in the boolean flag, so
            // their positions around the platform and manufacturer providers are what sets them
            // apart.
            return mutableListOf(
                ConfigObstructionsProvider(config, true),
                androidApiObstructionsProvider,
                manufacturerObstructionsProvider,
                ConfigObstructionsProvider(config, false),
                defaultObstructionsProvider
            )
        }
    }

}
