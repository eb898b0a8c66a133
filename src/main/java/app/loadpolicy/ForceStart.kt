package app.loadpolicy

import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.ForegroundState
import com.elvelin.inventory.navidad.core.common.StopCondition

/**
 *
 * This stop condition is satisfied when the App transition to background.
 */
class ForceStart(
    private val appLifecycleProvider: ForegroundState,
) : Condition2 {
    override val name = StopCondition.FORCE
    private var enabled = false
    override fun isEnabled(): Boolean = enabled

    /**
     * Depends only on the app's started state; the selection context is ignored.
     */
    override fun isSatisfied(selectionContext: SelectionContext): Boolean = !appLifecycleProvider.isStarted
}
