package com.elvelin.sirius.api

/**
 * Publisher-supplied user signals. Every setter accepts null, so a signal can be passed even when
 * its value is not known.
 */
interface PublisherProvidedSignals {

    /**
     * Set the string representation of a user id. This text can be any form of a user identifier
     * that helps publishers identify users across sessions.
     */
    fun setUserId(userId: String?)

    /**
     * Set whether this is a paying user, according to the publisher's analytics solution data.
     */
    fun setPaidUser(isPaidUser: Boolean?)

    /**
     * Set the list of bundle ids of the apps installed for this user.
     */
    fun setInstalledApps(installedApps: List<String>?)

}
