package app.loadpolicy

import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

/**
 * This stop condition is satisfied when the number of selection iterations reaches the capped limit.
 */
class FiniteIteration(private val maxIterations: Int) : Condition2 {
    override val name = StopCondition.FINITE_ITERATION
    private var enabled = false
    override fun isEnabled(): Boolean = enabled

    override fun isSatisfied(selectionContext: SelectionContext): Boolean {
        // Uses >= so an overshoot still counts. With maxIterations 3 this holds from iteration 3
        // on, and a cap of 0 or less holds immediately.
        return selectionContext.iteration >= maxIterations
    }
}
