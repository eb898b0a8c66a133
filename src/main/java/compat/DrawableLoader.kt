/*
 * Loads a drawable by resource id through AppCompatResources, which also resolves vector drawables
 * on older API levels.
 */
package compat

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources

object DrawableLoader {
    fun getDrawable(context: Context, resId: Int): Drawable? = AppCompatResources.getDrawable(context, resId)
}
