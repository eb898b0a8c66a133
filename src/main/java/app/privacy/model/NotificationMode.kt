/*
 * Notification modes that DeviceInfo can report as disabled: none, all, remote or local.
 */
package app.privacy.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class NotificationMode {
  None, All, Remote, Local
}
