/*
 * Opens the app's private preferences file. On every call it compares the provider's
 * timestampMillis with the long stored under the version key and writes the new value only when
 * they differ. It then returns the same preferences object to the caller.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.device.AdvertisingInfoProvider
import felis.support.getLongSafe

/**
 * Tracks app settings and preferences.
 */
interface CorePreferences {

    companion object CorePreferencesImpl {

        @JvmStatic
        fun preferences(
            context: Context,
            environmentInfo: AdvertisingInfoProvider
        ): SharedPreferences {
            val preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

            // Stores the current version code when it differs from the saved one
            val currentVersionCode = environmentInfo.timestampMillis

            // A missing entry reads as -1, so the first call stores the timestamp unless the
            // provider itself reports -1.
            val lastVersionCode = preferences.getLongSafe(KEY_VERSION_CODE, -1L)

            if (currentVersionCode != lastVersionCode) {
                // The core-ktx edit block applies asynchronously. Reads through this returned
                // object see the new value at once, even before it reaches disk.
                preferences.edit {
                    putLong(KEY_VERSION_CODE, currentVersionCode)
                }
            }

            return preferences
        }

        private const val PREFERENCE_NAME = "FelisCore"

        private const val KEY_VERSION_CODE = "versionCode"
    }

}
