/*
 * Supplies obstruction areas for an activity and orientation; the display code treats a null
 * result as empty.
 */
package app.display

import android.app.Activity
import app.privacy.model.ObstructionArea
import orientation.ScreenOrientation

internal interface ObstructionsProvider {
    suspend fun getObstructions(activity: Activity, orientation: ScreenOrientation): List<ObstructionArea>?
}
