/*
 * Sets the global debug flag, which ContainerCreator checks before attaching a DebugOverlay.
 */
package com.dralanix.uniwebview.internal.obfuscated

class DebugFlagSetter(private val status: Boolean) : Function0<Unit> {
  override fun invoke() {
    GlobalSettings.debugEnabled = status
  }
}
