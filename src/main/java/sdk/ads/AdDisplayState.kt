package sdk.ads

/**
 * Implementations may add further states; NoAdState is the only one declared here.
 */
interface AdDisplayState {

    /*
    * No ad state.
    * */
    object NoAdState : AdDisplayState
}
