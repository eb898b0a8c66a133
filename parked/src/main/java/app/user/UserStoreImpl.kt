/*
 * Holds the user id, installed app list and paid-user flag in state flows that all start at null.
 * Each setter logs the value and replaces the current one. Collectors see only the latest value,
 * and setting a value equal to the current one emits nothing.
 */
package app.user

import androidx.annotation.RestrictTo
import app.environment.UserIdHolder
import app.logging2.logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class UserStoreImpl : UserStore {
    private var userIdState = MutableStateFlow<String?>(null)
    override val userId: StateFlow<String?> = userIdState

    private var installedAppsState = MutableStateFlow<List<String>?>(null)
    override val installedApps = installedAppsState.asStateFlow()

    private var paidUserState = MutableStateFlow<Boolean?>(null)
    override val paidUser = paidUserState.asStateFlow()

    override fun setInstalledApps(installedApps: List<String>?) {
        logger.debug("installedApps: $installedApps")
        installedAppsState.value = installedApps
    }

    override fun setPaidUser(isPaidUser: Boolean?) {
        logger.debug("paidUser: $isPaidUser")
        paidUserState.value = isPaidUser
    }

    override fun setUserId(userId: String?) {
        logger.debug("userId: $userId")
        // The id is written to the shared UserIdHolder instance before the local flow, so
        // collectors of the holder can observe the change before collectors of userId do.
        UserIdHolder.instance.userIdState.value = userId
        userIdState.value = userId
    }
}
