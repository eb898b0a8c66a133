package ads.cache

/** The [AdCacher]'s loading state. */
internal sealed interface AdState {
    data object Initialized : AdState
    data object Loading : AdState
    data object LoadingGrace : AdState
    data object Sleeping : AdState
    data object Backgrounded : AdState
}
