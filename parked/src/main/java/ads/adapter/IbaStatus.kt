/*
 * A three-state flag that tells an unset value apart from explicit true or false.
 */
package ads.adapter

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class IbaStatus {
    IBA_NOT_SET,
    IBA_SET_TO_FALSE,
    IBA_SET_TO_TRUE
}
