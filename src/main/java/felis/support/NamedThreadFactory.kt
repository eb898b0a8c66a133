/*
 * Wraps another thread factory and renames each thread to felis-name-N, where N counts up from 0
 * for each factory; for example, the name io gives felis-io-0 and then felis-io-1.
 */
package felis.support

import java.util.Locale
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

class NamedThreadFactory(
  name: String,
  private val backingFactory: ThreadFactory
) : ThreadFactory {
  private val namePrefix = "felis-$name-%d"
  private val counter = AtomicLong()

  override fun newThread(runnable: Runnable?): Thread {
    val thread = backingFactory.newThread(runnable)
    thread.name = String.format(
      Locale.ROOT,
      namePrefix,
      counter.getAndIncrement()
    )
    return thread
  }
}
