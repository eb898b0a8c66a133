package welvatia

/**
 * Pairs an optional playback time in milliseconds with the action to run at that time.
 */
class PlaybackHook(val durationMs: Long?, val action: () -> Unit)
