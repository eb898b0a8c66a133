/*
 * Selection rule named FINITE_ITERATION that matches once the context's iteration reaches
 * maxIterations; isEnabled is fixed false.
 */
package selection

import androidx.annotation.RestrictTo
import ads.selection.SelectionContext
import com.elvelin.inventory.navidad.core.common.StopCondition

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class FiniteIterationRule(private val maxIterations: Int) : SelectionRule {
    override val isEnabled: Boolean = false
    override val name: StopCondition = StopCondition.FINITE_ITERATION

    override fun matches(selectionContext: SelectionContext) = selectionContext.iteration.let {
        // Inclusive: with maxIterations 3, iteration 3 matches and iteration 2 does not.
        it >= maxIterations
    }
}
