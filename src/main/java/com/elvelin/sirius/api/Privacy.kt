package com.elvelin.sirius.api

/**
 * Interface to provide privacy information to ad providers.
 */
interface Privacy {

    /**
     * Set this flag if the app should be treated as child directed.
     */
    fun setChildDirected(childDirected: Boolean)

    /**
     * Set the user's "do not sell" choice.
     */
    fun setDoNotSell(doNotSell: Boolean)

    /**
     * Use this for the handoff of user consent that has been gained per publisher.
     */
    fun setUserConsent(userConsent: UserConsent)

}
