package adapters

sealed interface InitState {
    data object Initialized : InitState
    class Success : InitState {
        var value: ri.b_2? = null
            private set
    }
    /**
     * Both fields default to null, so a failure may carry no code or message.
     */
    class Failed(
        val errorCode: String? = null,
        val error: String? = null
    ) : InitState
    data object TimedOut : InitState
}
