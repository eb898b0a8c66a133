/*
 * Contract for reading the user's id, installed apps and paid status as state flows, each replaced
 * through its own setter.
 */
package app.user

import androidx.annotation.RestrictTo
import kotlinx.coroutines.flow.StateFlow

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface UserStore {
    val userId: StateFlow<String?>
    val installedApps: StateFlow<List<String>?>
    val paidUser: StateFlow<Boolean?>
    fun setUserId(userId: String?)
    fun setInstalledApps(installedApps: List<String>?)
    fun setPaidUser(isPaidUser: Boolean?)
}
