/*
 * Process-wide singleton holding one nullable string as observable state.
 */
package app.device

import kotlinx.coroutines.flow.MutableStateFlow

object SharedStateHolder {
    val state: MutableStateFlow<String?> = MutableStateFlow(null)
}
