/*
 * An empty class with no members, limited to use within the library group.
 */
package app.errors

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ErrorConstants
