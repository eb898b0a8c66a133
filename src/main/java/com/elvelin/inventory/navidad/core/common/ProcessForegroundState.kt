/*
 * Implements ForegroundState over the process-wide lifecycle from ProcessLifecycleOwner. It
 * reports whether the app is at least started and exposes that lifecycle's event flow.
 */
package com.elvelin.inventory.navidad.core.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.eventFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

class ProcessForegroundState : ForegroundState {
    private val stateFlow: StateFlow<Lifecycle.State> = ProcessLifecycleOwner.get().lifecycle.currentStateFlow
    private val eventFlow: Flow<Lifecycle.Event> = ProcessLifecycleOwner.get().lifecycle.eventFlow

    override val isStarted: Boolean
        get() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    override val lifecycleEvents: Flow<Lifecycle.Event>
        get() = eventFlow
}
