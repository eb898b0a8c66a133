/*
 * Holds a SharedPreferences provider and a storage coroutine dispatcher, with only an empty
 * companion object.
 */
package settings

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineDispatcher
import javax.inject.Provider

internal class Repository(
    private val sharedPreferences: Provider<SharedPreferences>,
    private val storageDispatcher: CoroutineDispatcher
) {
    companion object
}
