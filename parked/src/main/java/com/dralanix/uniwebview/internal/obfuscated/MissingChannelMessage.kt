/*
 * On invoke, builds the error text naming a UnityMessage that found no Unity method channel.
 */
package com.dralanix.uniwebview.internal.obfuscated

class MissingChannelMessage(private val message: UnityMessage) : Function0<String> {
  override fun invoke(): String {
    return "Unity method channel does not exist when invoking. Check implementation. Method: $message"
  }
}
