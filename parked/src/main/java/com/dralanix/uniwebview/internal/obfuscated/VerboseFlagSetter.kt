/*
 * On invoke, writes the given status into GlobalSettings.verboseEnabled.
 */
package com.dralanix.uniwebview.internal.obfuscated

class VerboseFlagSetter(private val status: Boolean) : Function0<Unit> {
  override fun invoke() {
    GlobalSettings.verboseEnabled = status
  }
}
