package app.environment

import androidx.annotation.RestrictTo

/**
 * Provides info about the device and the environment.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface EnvironmentInfo2 : EnvironmentInfo
