/*
 * Enabled selection rule named STORAGE_FULL that matches as soon as the context holds at least one
 * stored ad.
 */
package selection

import androidx.annotation.RestrictTo
import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class StorageFullRule : SelectionRule {
    override val name: StopCondition = StopCondition.STORAGE_FULL
    override val isEnabled: Boolean = true

    override fun matches(selectionContext: SelectionContext) = selectionContext.storedAdCount.let {
        // So storedAdCount 0 does not match; 1 or more does.
        it >= 1
    }

    companion object Defaults
}
