/*
 * Supplies a fixed obstruction area for a few device models, chosen by the reported model string.
 * For a known model, the stored area is passed to rotateToOrientation with the requested
 * orientation and the display's real size. It is then logged and returned as a one-element list.
 * Any other model yields null, so another provider can answer.
 */
package app.obstructions

import android.app.Activity
import app.display.logger
import app.display.ObstructionsProvider
import app.device.EnvironmentInfo
import app.logging2.getLogger
import app.privacy.model.ObstructionArea
import display.cutout.rotateToOrientation
import felis.support.getDisplay2
import felis.support.getRealSize
import orientation.ScreenOrientation

/**
 * Default obstruction rectangles for specific device models.
 */
class DefaultObstructionsProvider(
    private val environmentInfo: EnvironmentInfo
) : ObstructionsProvider {
    companion object PortraitObstruction

    override suspend fun getObstructions(
        activity: Activity,
        orientation: ScreenOrientation
    ): List<ObstructionArea>? {
        // Model names must match exactly and with the same case. Unlisted models give null and
        // skip the rest of the method.
        val rect = when (environmentInfo.deviceInfo.model) {
            "ONEPLUS A6003" -> ObstructionArea(362, 0, 718, 80, false)

            "ONEPLUS A6013" -> ObstructionArea(0, 0, 0, 80, false)

            "PEUM00" -> ObstructionArea(1821, 0, 1920, 153, false)

            else -> null
        }

        return if (rect != null) {
            getLogger().warnWithMarker(logger, "Display obstructions are retrieved from default values")

            val position = rect.rotateToOrientation(
                targetOrientation = orientation,
                displaySize = activity.getDisplay2().getRealSize()
            )

            listOf(position)
        } else null
    }
}
