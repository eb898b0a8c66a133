/*
 * Holds user profile values in MutableStateFlows that start as null and exposes them read-only.
 * Each setter logs the new value at debug level before storing it. setUserId also mirrors the id
 * into SharedStateHolder.
 */
package app.user

import app.device.SharedStateHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import adformat.siriusLogger

class UserProfileStore : UserProfile {
    private val userIdState = MutableStateFlow<String?>(null)
    override val userId: StateFlow<String?> = userIdState

    private val installedAppsState = MutableStateFlow<List<String>?>(null)
    override val installedApps: StateFlow<List<String>?> = installedAppsState.asStateFlow()

    private val paidUserState = MutableStateFlow<Boolean?>(null)
    override val paidUser: StateFlow<Boolean?> = paidUserState.asStateFlow()

    override fun setUserId(userId: String?) {
        siriusLogger.debug("userId: $userId")
        // The shared holder is written before userIdState, so collectors of userId find the id
        // already stored there.
        SharedStateHolder.state.value = userId
        userIdState.value = userId
    }

    override fun setInstalledApps(installedApps: List<String>?) {
        siriusLogger.debug("installedApps: $installedApps")
        // StateFlow skips equal values, so setting the same list again notifies no one.
        installedAppsState.value = installedApps
    }

    override fun setPaidUser(isPaidUser: Boolean?) {
        siriusLogger.debug("paidUser: $isPaidUser")
        paidUserState.value = isPaidUser
    }
}
