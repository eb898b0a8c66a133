/*
 * Backs RunningState with one AtomicBoolean that starts false, so each read, write or swap is
 * atomic across threads.
 */
package app.display

import java.util.concurrent.atomic.AtomicBoolean

class RunningFlag : RunningState {
    private val flag = AtomicBoolean(false)
    override fun setRunning(value: Boolean) = flag.set(value)
    override fun getAndSetRunning(running: Boolean) = flag.getAndSet(running)
    override fun isRunning() = flag.get()
}
