package app.environment

import androidx.annotation.RestrictTo
import app.device.EnvironmentInfo

/**
 * Provides info about the device and the environment.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface EnvironmentInfo2 : EnvironmentInfo
