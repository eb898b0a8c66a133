/*
 * Declares three suspend loaders that return nullable Analytics, DeviceInfo and General, so
 * callers must invoke them from a coroutine.
 */
package app.async

import androidx.annotation.RestrictTo
import app.privacy.model.Analytics
import app.privacy.model.DeviceInfo
import app.privacy.model.General

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface SuspendProvider {
    suspend fun loadStatus(): Analytics?

    suspend fun loadSession(): DeviceInfo?

    suspend fun loadConfig(): General?
}
