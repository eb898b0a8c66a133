/*
 * Implements SuspendProvider with no data: each load call returns null at once, with no suspension
 * and no state.
 */
package app.async

import app.privacy.model.Analytics
import app.privacy.model.DeviceInfo
import app.privacy.model.General

class EmptySuspendProvider : SuspendProvider {

    override suspend fun loadStatus(): Analytics? {
        return null
    }

    override suspend fun loadSession(): DeviceInfo? {
        return null
    }

    override suspend fun loadConfig(): General? {
        return null
    }
}
