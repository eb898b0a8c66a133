/*
 * Contract for selection rules: an enabled flag, a StopCondition name, and a matches test against
 * a SelectionContext.
 */
package selection

import androidx.annotation.RestrictTo
import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface SelectionRule {
    val isEnabled: Boolean

    val name: StopCondition
    fun matches(selectionContext: SelectionContext): Boolean
}
