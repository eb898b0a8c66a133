/*
 * Combines two pairs of signals, show/hide and resume/pause, into four reachable states: STOP,
 * HIDE, PAUSE and DISPLAYING. The new state is always the result of current.next(signal). A signal
 * with no listed transition leaves the state unchanged, so repeating a signal does nothing.
 */
package com.elvelin.inventory.navidad.core.common.running

import androidx.annotation.Keep

@Keep
enum class ContainerDisplayStates {
    /**
     * From STOP, DISPLAYING needs both SHOW and RESUME, in either order. SHOW gives PAUSE, then
     * RESUME gives DISPLAYING. Or RESUME gives HIDE, then SHOW gives DISPLAYING.
     */
    STOP {
        override fun next(newState: ContainerDisplayStates): ContainerDisplayStates = when (newState) {
            ContainerDisplayStates.SHOW -> PAUSE
            ContainerDisplayStates.RESUME -> HIDE
            else -> this
        }
    },
    HIDE {
        override fun next(newState: ContainerDisplayStates): ContainerDisplayStates = when (newState) {
            ContainerDisplayStates.PAUSE -> STOP
            ContainerDisplayStates.SHOW -> DISPLAYING
            else -> this
        }
    },
    PAUSE {
        override fun next(newState: ContainerDisplayStates): ContainerDisplayStates = when (newState) {
            ContainerDisplayStates.RESUME -> DISPLAYING
            ContainerDisplayStates.HIDE -> STOP
            else -> this
        }
    },
    SHOW {
        override fun next(newState: ContainerDisplayStates): Nothing {
            throw IllegalStateException()
        }
    },
    RESUME {
        override fun next(newState: ContainerDisplayStates): Nothing {
            throw IllegalStateException()
        }
    },
    DISPLAYING {
        override fun next(newState: ContainerDisplayStates): ContainerDisplayStates = when (newState) {
            ContainerDisplayStates.PAUSE -> PAUSE
            ContainerDisplayStates.HIDE -> HIDE
            else -> this
        }
    };

    /**
     * Returns the state reached when [newState] is applied to this state.
     * SHOW and RESUME are transition inputs only and cannot be the current state.
     */
    abstract fun next(newState: ContainerDisplayStates): ContainerDisplayStates
}
