/*
 * Selection rule named StopCondition.FORCE that matches while appLifecycleProvider.isStarted()
 * returns false, checked afresh on each call; isEnabled is fixed false.
 */
package selection

import androidx.annotation.RestrictTo
import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.LifecycleEvents
import com.elvelin.inventory.navidad.core.common.StopCondition

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class AppNotStartedRule(private val appLifecycleProvider: LifecycleEvents) : SelectionRule {
    override val isEnabled: Boolean = false
    override val name: StopCondition = StopCondition.FORCE
    override fun matches(selectionContext: SelectionContext) = !appLifecycleProvider.isStarted()
}
