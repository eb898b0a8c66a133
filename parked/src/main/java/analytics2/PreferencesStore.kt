package analytics2

import android.content.SharedPreferences
import inject.LazyProvider

/**
 * Takes a LazyProvider rather than SharedPreferences, so construction needs no preferences
 * instance.
 */
class PreferencesStore(private val sharedPreferences: LazyProvider<SharedPreferences>) : ProgressTracker
