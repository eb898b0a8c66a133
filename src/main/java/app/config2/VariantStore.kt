/*
 * Contract for setting and reading a nullable variant string.
 */
package app.config2

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface VariantStore {
    fun setVariant(variant: String?)
    fun getVariant(): String?
}
