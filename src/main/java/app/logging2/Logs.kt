/*
 * Returns the shared logger that LoggerRegistry holds under one fixed name.
 */
package app.logging2

import androidx.annotation.RestrictTo
import app.logging.Logger2
import app.logging.LoggerRegistry

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun getLogger(): Logger2 {
    return LoggerRegistry.getLogger("sirius")
}
