/*
 * Named stop condition, with an enabled flag and a check against selection state.
 */
package app.loadpolicy

import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

interface Condition2 {
    val name: StopCondition
    fun isEnabled(): Boolean
    fun isSatisfied(selectionContext: SelectionContext): Boolean
}
