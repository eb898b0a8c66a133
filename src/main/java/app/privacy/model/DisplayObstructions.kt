/*
 * Empty class with no state, used as the nullable obstruction type in DeviceInfo.
 */
package app.privacy.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class DisplayObstructions
