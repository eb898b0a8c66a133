package app.dispatch

import dispatching.MainDispatcher

/**
 * Holds the tracked [ThreadIdentifier] together with the default dispatcher.
 */
class DispatcherHolder(
    private val threadIdentifier: ThreadIdentifier,
    private val defaultDispatcher: MainDispatcher,
)
