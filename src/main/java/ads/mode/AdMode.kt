/*
 * Lists three ad modes: hybrid, dynamic and none.
 */
package ads.mode

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class AdMode {
    HYBRID,
    DYNAMIC,
    NONE,
}
