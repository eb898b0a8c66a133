/*
 * Contract for checking whether content is displaying and for moving its display state to the next
 * state.
 */
package app.display

import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates

interface StateController {
    fun isDisplaying(): Boolean
    fun transition(newState: ContainerDisplayStates): ContainerDisplayStates
}
