/*
 * Gives every MessageListener callback here an empty body, so all events are ignored.
 */
package com.dralanix.uniwebview.internal.obfuscated

class NoOpListener : MessageListener {
  override fun onNamedEvent(name: String) = Unit
  override fun onPayload(payload: MessagePayload) = Unit
  override fun onEvent() = Unit
  override fun onNamedResult(name: String, resultTag: Int) = Unit
}
