/*
 * Exposes whether the app is at least started, plus its lifecycle events.
 */
package com.elvelin.inventory.navidad.core.common

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.Flow

interface ForegroundState {
    val isStarted: Boolean
    val lifecycleEvents: Flow<Lifecycle.Event>
}
