/*
 * Keeps a sequence counter and a random instance ID in shared preferences, so both last across
 * process restarts. nextSequenceNumber reads, increments and writes the counter under a lock. The
 * ID is loaded lazily once, and a UUID is created and stored the first time none exists.
 */
package telemetry.identity

import android.content.SharedPreferences
import androidx.annotation.RestrictTo
import androidx.core.content.edit
import felis.support.getLongSafe
import felis.support.getStringSafe
import inject.SharedPrefsProvider
import java.util.UUID

/**
 * An [InstanceIdProvider] implementation that persists state into given Shared Preferences.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class PersistentInstanceProvider(
        private val prefs: SharedPrefsProvider<SharedPreferences>
) : InstanceIdProvider {

    /**
     * The lock makes each read-increment-write step atomic within this object only. Other objects
     * sharing the same preferences are not covered.
     */
    private val lock = Any()

    override fun nextSequenceNumber(): Long {
        synchronized(lock) {
            // A missing key counts as 0, so the first call returns 1. A stored 41 yields 42.
            val sequenceNumber = prefs.get().getLongSafe(
                    KEY_SEQUENCE_NUMBER, 0
            ) + 1
            // core-ktx edit without commit=true applies the change, so the new value is visible in
            // memory at once and written to disk later.
            prefs.get().edit {
                putLong(KEY_SEQUENCE_NUMBER, sequenceNumber)
            }
            return sequenceNumber
        }
    }

    /**
     * Kotlin's default lazy is synchronized, so loadOrCreateInstanceId runs at most once for each
     * provider object.
     */
    private val instanceIdLazy: Lazy<String> = lazy { loadOrCreateInstanceId() }

    override val instanceId by instanceIdLazy

    private fun loadOrCreateInstanceId(): String {
        var value = prefs.get().getStringSafe(KEY_INSTANCE_ID, null)
        if (value == null) {
            value = UUID.randomUUID().toString()
            prefs.get().edit {
                putString(KEY_INSTANCE_ID, value)
            }
        }

        return value
    }

    private companion object {
        const val KEY_PREFIX = "com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider."

        const val KEY_SEQUENCE_NUMBER = KEY_PREFIX + "sequenceNumber"
        const val KEY_INSTANCE_ID = KEY_PREFIX + "instanceId"
    }
}
