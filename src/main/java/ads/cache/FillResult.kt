/*
 * Closed set of load results: no fill, timeout, or a failure carrying its FillResult2 cause.
 */
package ads.cache

sealed interface FillResult {
    data object NoFill : FillResult
    data object Timeout : FillResult
    data class Failed(val cause: FillResult2) : FillResult
}
