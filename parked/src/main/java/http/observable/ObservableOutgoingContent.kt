/*
 * Presents another content whose body, when read, goes through progress reporting to the listener,
 * while a(), b() and c() simply return the delegate's own values.
 */
package http.observable

import content.c_2
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope
import w9.a_2
import y9.g
import y9.o_2

internal class ObservableOutgoingContent(
  private val delegate: c_2,
  private val callContext: CoroutineContext,
  private val listener: ProgressListener
) : c_2.d_2() {

  override fun a(): Long? = delegate.a()

  override fun b(): g? = delegate.b()

  override fun c(): o_2 = delegate.c()

  // Wraps the delegate's body so that reading it reports progress to the listener
  override fun d(): ByteReadChannel = a_2.a(
    readChannel(delegate),
    callContext,
    a(),
    listener
  )

  private fun readChannel(content: c_2): ByteReadChannel {
    // Branches per subtype, recursing into nested content; for the writer kind, a GlobalScope
    // coroutine on callContext fills the channel with autoFlush, so bytes reach the reader as they
    // are written.
    return when (content) {
      is c_2.b_2 -> readChannel(content.d())
      is c_2.a_2 -> ByteReadChannel(content.d())
      is c_2.c_3 -> ByteReadChannel.Empty
      is c_2.d_2 -> content.d()
      is c_2.e -> GlobalScope.writer(
        callContext,
        autoFlush = true
      ) {
        content.d(channel)
      }.channel
    }
  }
}
