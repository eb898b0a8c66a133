/*
 * A closed set of renderer events. Only LoadFailed and ShowFailed carry a RendererError, and the
 * rest are singleton objects.
 */
package galravio

import renderer.RendererError

sealed interface VastEvent {
    data object Loaded : VastEvent
    data class LoadFailed(val error: RendererError) : VastEvent
    data object Shown : VastEvent
    data class ShowFailed(val error: RendererError) : VastEvent
    data object Clicked : VastEvent
    data object Completed : VastEvent
    data object Closed : VastEvent
}
