/*
 * Native ad adapter whose show call returns a View, or null.
 */
package adapters

import android.view.View

interface NativeAdapter : AdAdapter {
    fun show(): View?
}
