/*
 * Contract for a boolean running flag that can be set, read or swapped in one call.
 */
package app.display

interface RunningState {
    fun setRunning(value: Boolean)
    fun getAndSetRunning(running: Boolean): Boolean
    fun isRunning(): Boolean
}
