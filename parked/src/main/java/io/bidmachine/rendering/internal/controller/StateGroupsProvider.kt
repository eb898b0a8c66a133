/*
 * Builds a new StateGroups from the phase parameters' state groups on every invoke instead of
 * reusing one instance.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.groups.StateGroups
import io.bidmachine.rendering.model.AdPhaseParams

class StateGroupsProvider(
    private val params: AdPhaseParams,
) : () -> StateGroups {

    override fun invoke(): StateGroups {
        return StateGroups(params.stateGroups)
    }

}
