/*
 * Lists the four screen orientations, each carrying a string form, and treats upright and
 * upside-down portrait as portrait.
 */
package orientation

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

@RestrictTo(LIBRARY_GROUP)
enum class ScreenOrientation(private val wireValue: String) {
  PORTRAIT("portrait"),
  LANDSCAPE("landscapeRight"),
  REVERSE_PORTRAIT("portraitUpsideDown"),
  REVERSE_LANDSCAPE("landscapeLeft");

  fun isPortrait(): Boolean = this == PORTRAIT || this == REVERSE_PORTRAIT
}
