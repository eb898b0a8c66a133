/*
 * Single-method callback that receives one value of type TArg.
 */
package app.callback

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ValueCallback<TArg> {
    fun accept(arg: TArg)
}
