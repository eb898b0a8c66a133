/*
 * Value holder that pairs optional display obstruction data with a disabled-notification mode.
 */
package app.privacy.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class DeviceInfo(
    val displayObstructions: DisplayObstructions?,
    val disabledNotifications: NotificationMode
)
