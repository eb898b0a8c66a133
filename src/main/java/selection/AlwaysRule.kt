/*
 * Selection rule whose matches returns true for every context, reported as
 * StopCondition.NO_CONFIG; isEnabled is fixed false.
 */
package selection

import androidx.annotation.RestrictTo
import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class AlwaysRule() : SelectionRule {
    override val isEnabled: Boolean = false

    override val name: StopCondition = StopCondition.NO_CONFIG

    override fun matches(selectionContext: SelectionContext) = true
}
