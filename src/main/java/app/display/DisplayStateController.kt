/*
 * Tracks the display state of one ad unit's container, starting at HIDE. The state moves only
 * through transition, which asks the current state for its successor with next and stores that
 * result under a lock. isDisplaying reports whether the stored state is DISPLAYING.
 */
package app.display

import ads.mediation.AdUnit2
import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates
import adformat.siriusLogger

class DisplayStateController(
    val adUnit: AdUnit2
) : StateController {

    private var state = ContainerDisplayStates.HIDE
    override fun isDisplaying(): Boolean {
        return state == ContainerDisplayStates.DISPLAYING
    }

    /**
     * Synchronized so that concurrent transitions read and replace state one at a time. The
     * returned value is whatever next chose, which is not necessarily newState.
     */
    @Synchronized
    override fun transition(newState: ContainerDisplayStates): ContainerDisplayStates {
        state = state.next(newState); siriusLogger.debug("$adUnit  StateController setAndGet() - oldState: ${newState.name}, nextState: ${state.name}");
        return state
    }

    interface Factory {
        fun create(adUnit: AdUnit2): DisplayStateController
    }
}
