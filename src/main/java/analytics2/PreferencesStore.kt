package analytics2

import android.content.SharedPreferences
import javax.inject.Provider

/**
 * Takes a Provider rather than SharedPreferences, so construction needs no preferences
 * instance.
 */
class PreferencesStore(private val sharedPreferences: Provider<SharedPreferences>) : ExternalTrackerRepository
