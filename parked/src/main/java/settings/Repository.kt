package settings

import android.content.SharedPreferences
import h9.a_2
import kotlinx.coroutines.CoroutineDispatcher

internal class Repository(
    private val sharedPreferences: a_2<SharedPreferences>,
    private val storageDispatcher: CoroutineDispatcher
) {
    /**
     * The empty companion object still lets extensions be declared on Repository.Companion.
     */
    companion object
}
