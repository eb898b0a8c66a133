/*
 * Defines a lifecycle source that offers a flow of lifecycle events and a direct check of whether
 * it has started.
 */
package com.elvelin.inventory.navidad.core.common

import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.Flow

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface LifecycleEvents {
  public fun getEvents(): Flow<Lifecycle.Event>
  public fun isStarted(): Boolean
}
