/*
 * Declares a readable safe area mode stream together with its setter.
 */
package app.safearea

import com.elvelin.sirius.api.SafeAreaMode
import kotlinx.coroutines.flow.StateFlow

interface SafeAreaStore {

    val safeAreaMode: StateFlow<SafeAreaMode>

    fun setSafeAreaMode(mode: SafeAreaMode)

}
