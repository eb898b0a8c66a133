/*
 * Defines the shared zero insets returned when the decor view has no root insets.
 */
package app.safearea

import com.elvelin.sirius.api.SafeAreaInsets

internal val emptyInsets = SafeAreaInsets(left = 0, top = 0, right = 0, bottom = 0)
