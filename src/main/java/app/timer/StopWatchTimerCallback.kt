package app.timer

/**
 * Callback interface for the countdown timer.
 * Is implemented by the class that uses the countdown timer.
 */

@androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP)
interface StopWatchTimerCallback {
    /**
     * StopWatch passes true when the timeout fired and false when start was given a non-positive
     * limit.
     */
    fun onFinished(finished: Boolean)
}
