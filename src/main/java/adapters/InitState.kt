/*
 * onInit outcomes: initialized, success with optional duration, failure with optional code and
 * message, or timeout.
 */
package adapters

sealed interface InitState {
    data object Initialized : InitState
    class Success : InitState {
        var value: kotlin.time.Duration? = null
            private set
    }
    class Failed(
        val errorCode: String? = null,
        val error: String? = null
    ) : InitState
    data object TimedOut : InitState
}
