/*
 * Keeps the consent settings in memory: user consent and the do-not-sell flag are held in state
 * flows that observers can collect, while the child-directed flag is a plain field read on demand.
 * Each setter logs the new value and then stores it, and null means not set.
 */
package app.consent

import adformat.siriusLogger
import com.elvelin.sirius.api.UserConsent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConsentStateImpl : ConsentState {

    /**
     * A StateFlow emits only when the value changes, so setting the same consent twice notifies
     * collectors once.
     */
    private var userConsentState = MutableStateFlow<UserConsent?>(null)
    override val userConsentFlow: StateFlow<UserConsent?> = userConsentState.asStateFlow()

    private var doNotSellState = MutableStateFlow<Boolean?>(null)
    override val doNotSellFlow: StateFlow<Boolean?> = doNotSellState.asStateFlow()

    private var childDirectedValue: Boolean? = null

    override val childDirected: Boolean?
        get() = childDirectedValue

    override fun setChildDirected(isChildDirected: Boolean?) {
        siriusLogger.debug("isChildDirected: $isChildDirected")
        childDirectedValue = isChildDirected
    }

    override fun setDoNotSell(doNotSell: Boolean?) {
        siriusLogger.debug("doNotSell: $doNotSell")
        doNotSellState.value = doNotSell
    }

    override fun setUserConsent(userConsent: UserConsent?) {
        siriusLogger.debug("userConsent: $userConsent")
        userConsentState.value = userConsent
    }
}
