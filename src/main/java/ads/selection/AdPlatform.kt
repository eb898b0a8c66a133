/*
 * Lists the three ad platforms as a closed set of constants.
 */
package ads.selection

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class AdPlatform {
    O7,
    LEVELPLAY,
    MAX
}
