/*
 * Discards messages: sendPayload turns the payload into a parameter string and passes it to
 * sendMessage, which does nothing.
 */
package com.dralanix.uniwebview.internal.obfuscated

class NoOpMessageHandler : UnityMessageSender {
  override fun sendPayload(name: String, method: UnityMethod, payload: MessagePayload) =
    sendMessage(name, method, payload.toParameterString())
  override fun sendMessage(name: String, method: UnityMethod, parameters: String) = Unit
}
