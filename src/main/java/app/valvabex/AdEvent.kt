/*
 * Defines the closed set of ad lifecycle events: load and show failures carry a RendererError,
 * while the payload-free events are singletons whose toString returns their bare name, so
 * exhaustive when expressions over AdEvent need no else branch.
 */
package app.valvabex

import renderer.RendererError

sealed interface AdEvent {
    data class LoadFailed(val error: RendererError) : AdEvent
    data class ShowFailed(val error: RendererError) : AdEvent

    data object Expand : AdEvent {
        override fun toString(): String = "Expand"
    }

    data object UseCustomClose : AdEvent {
        override fun toString(): String = "UseCustomClose"
    }

    data object Loaded : AdEvent {
        override fun toString(): String = "Loaded"
    }

    data object Shown : AdEvent {
        override fun toString(): String = "Shown"
    }

    data object Closed : AdEvent {
        override fun toString(): String = "Closed"
    }

    data object Clicked : AdEvent {
        override fun toString(): String = "Clicked"
    }

    data object OnRewardReceived : AdEvent {
        override fun toString(): String = "OnRewardReceived"
    }
}
