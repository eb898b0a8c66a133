package app.obstructions

import android.app.Activity
import app.async.SuspendProvider
import app.display.ObstructionsProvider
import app.privacy.model.ObstructionArea
import orientation.ScreenOrientation

/**
 * Loads the config session; always returns a null result,
 * allowing other providers to fill the value.
 */
class ConfigObstructionsProvider(
    private val config: SuspendProvider,

    private val onlyIfOverrideEnabled: Boolean
) : ObstructionsProvider {

    override suspend fun getObstructions(
        activity: Activity,
        orientation: ScreenOrientation
    ): List<ObstructionArea>? {

        // Whether or not the session loads, null is returned, so a chain always moves on to the
        // next provider.
        val config = config.loadSession()

        if (config == null) {
            return null
        }

        config.displayObstructions

        return null
    }
}
