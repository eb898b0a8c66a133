package app.loadpolicy

import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

/**
 * This stop condition is satisfied when the number of stored ads reaches the storage capacity.
 */
class StorageFull : Condition2 {
    override val name = StopCondition.STORAGE_FULL
    /**
     * Declared val, so this condition is always enabled.
     */
    private val enabled = true
    override fun isEnabled(): Boolean = enabled

    override fun isSatisfied(selectionContext: SelectionContext): Boolean {
        return selectionContext.storedAdCount >= storedAdCapacity
    }

    companion object {
        /**
         * With a capacity of 1, a single stored ad satisfies the condition.
         */
        const val storedAdCapacity = 1
    }
}
