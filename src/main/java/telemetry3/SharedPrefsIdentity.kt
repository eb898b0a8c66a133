package telemetry3

import android.content.SharedPreferences
import javax.inject.Provider
import java.util.UUID
import felis.support.getLongSafe
import felis.support.getStringSafe

/**
 * Persists an identifier in [SharedPreferences] to be used as an instance id.
 *
 * On each request, increments the last persisted sequence number by one.
 */
internal class SharedPrefsIdentity(private val prefs: Provider<SharedPreferences>) : TelemetryIdentity {
    private val lock = Object()
    /**
     * Resolved once per object on first access. Lazy's default mode is synchronized, so concurrent
     * first reads cannot create two ids.
     */
    private val instanceIdLazy: Lazy<String> = lazy {
        // Load the instance id, or create and persist a new one if none was stored yet.
        var instanceId = prefs.get().getStringSafe(
            "com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider.instanceId",
            null
        )
        // apply updates the in-memory preferences at once and writes to disk later, so the new id
        // is returned before it is persisted.
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString()
            val editor = prefs.get().edit()
            editor.putString(
                "com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider.instanceId",
                instanceId
            )
            editor.apply()
        }
        instanceId
    }

    override fun nextSequenceNumber(): Long {
        // The lock makes read, increment and write atomic within this object. Because apply
        // updates memory immediately, the next call sees the new value. On empty storage the first
        // value is 0 + 1 = 1.
        synchronized(lock) {
            val nextValue = prefs.get().getLongSafe(
                "com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider.sequenceNumber",
                0L
            ) + 1L
            val editor = prefs.get().edit()
            editor.putLong(
                "com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider.sequenceNumber",
                nextValue
            )
            editor.apply()
            return nextValue
        }
    }

    override val instanceId: String
        /**
         * Load the instance id (generating and saving a new one if there was none in shared preferences).
         *
         * @return a string which can be used to uniquely identify this installation.
         */
        get() = instanceIdLazy.value

    private companion object
}
