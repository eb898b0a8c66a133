/*
 * Exposes the whole app process's lifecycle as LifecycleEvents by forwarding its event flow and
 * answering whether the process is at least STARTED.
 */
package com.elvelin.inventory.navidad.core.common

import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.eventFlow

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProcessLifecycleObserver : LifecycleEvents {

  private val currentStateFlow = ProcessLifecycleOwner.get().lifecycle.currentStateFlow
  private val eventFlow = ProcessLifecycleOwner.get().lifecycle.eventFlow

  override fun getEvents() = eventFlow

  /**
   * Reads the live state on each call, so this is true while the process is STARTED or RESUMED.
   */
  override fun isStarted() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
