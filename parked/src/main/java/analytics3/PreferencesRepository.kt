package analytics3

import android.content.SharedPreferences
import ti.m0_2

/**
 * Holds the shared preferences provider and the dispatcher used for storage work.
 */
internal class PreferencesRepository(
    private val sharedPreferences: ng.a_2<SharedPreferences>,
    private val storageDispatcher: m0_2,
) {

    /**
     * An empty companion lets extensions be declared on PreferencesRepository.Companion.
     */
    companion object
}
