/*
 * Stop condition that always reports disabled, while its check holds for any selection context.
 */
package app.loadpolicy

import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

class NoConfig() : Condition2 {
    override val name = StopCondition.NO_CONFIG
    private var enabled = false
    override fun isEnabled(): Boolean = enabled

    override fun isSatisfied(selectionContext: SelectionContext): Boolean = true
}
