/*
 * Holds the safe area mode in a MutableStateFlow that starts at Auto. It exposes the mode
 * read-only and logs each requested mode before publishing it.
 */
package app.safearea

import adformat.siriusLogger
import com.elvelin.sirius.api.SafeAreaMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class SafeAreaStoreImpl : SafeAreaStore {

    private val mutableSafeAreaMode: MutableStateFlow<SafeAreaMode> = MutableStateFlow(
        SafeAreaMode.Auto
    )

    override val safeAreaMode: StateFlow<SafeAreaMode> = mutableSafeAreaMode.asStateFlow()

    override fun setSafeAreaMode(mode: SafeAreaMode) {
        siriusLogger.debug("safeAreaMode: $mode")
        // StateFlow ignores a value equal to the current one, so setting the same mode again only
        // logs.
        mutableSafeAreaMode.value = mode
    }

}
