/*
 * Asks each wrapped provider in list order and returns the first non-null result. It returns null
 * when every provider returns null or the list is empty.
 */
package app.obstructions

import android.app.Activity
import app.display.ObstructionsProvider
import app.privacy.model.ObstructionArea
import orientation.ScreenOrientation

/** Chain multiple providers with fallback supports. */
internal class ChainObstructionsProvider(
    private val providers: List<ObstructionsProvider>
) : ObstructionsProvider {
    override suspend fun getObstructions(
        activity: Activity,
        orientation: ScreenOrientation
    ): List<ObstructionArea>? {
        for (provider in providers) {
            val rects = provider.getObstructions(activity, orientation)

            // An empty list is still non-null, so it stops the search.
            if (rects != null) {
                return rects
            }
        }

        return null
    }
}
