package app.consent

import com.elvelin.sirius.api.UserConsent
import kotlinx.coroutines.flow.StateFlow

/**
 * Null in any setting means it was never set. Child-directed is a plain value, so unlike consent
 * and do-not-sell its changes cannot be collected.
 */
interface ConsentState {

    /**
     * The user's consent state, null until it is set.
     */
    val userConsentFlow: StateFlow<UserConsent?>

    /**
     * Optional flag telling that the user's data shouldn't be sold, null until it is set.
     */
    val doNotSellFlow: StateFlow<Boolean?>

    /**
     * Sets whether the app is child-directed.
     */
    fun setChildDirected(isChildDirected: Boolean?)

    /**
     * Sets the do-not-sell flag.
     */
    fun setDoNotSell(doNotSell: Boolean?)

    /**
     * Whether the app is child-directed, or null if it was not set.
     */
    val childDirected: Boolean?

    /**
     * Sets the user's consent.
     *
     * @param userConsent the new user consent state.
     */
    fun setUserConsent(userConsent: UserConsent?)
}
