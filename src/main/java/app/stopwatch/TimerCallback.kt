/*
 * StopWatch notifies this; timedOut is true only when its timer fired.
 */
package app.stopwatch

interface TimerCallback {
  fun onTimeout(timedOut: Boolean)
}
