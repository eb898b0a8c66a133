/*
 * Holds a display's width and height in pixels, as filled by getRealSize.
 */
package felis.support

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class DisplaySize(val width: Int, val height: Int)
