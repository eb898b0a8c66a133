/*
 * Contract for user attributes, each observable as a read-only StateFlow and changed through a
 * matching nullable setter.
 */
package app.user

import kotlinx.coroutines.flow.StateFlow

interface UserProfile {
    val userId: StateFlow<String?>
    val installedApps: StateFlow<List<String>?>
    val paidUser: StateFlow<Boolean?>

    fun setUserId(userId: String?)
    fun setInstalledApps(installedApps: List<String>?)
    fun setPaidUser(isPaidUser: Boolean?)
}
