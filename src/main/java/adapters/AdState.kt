/*
 * Closed set of ad states exposed by AdAdapter.adState; only Idle is defined.
 */
package adapters

sealed interface AdState {
    object Idle : AdState
}
