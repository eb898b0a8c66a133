package com.elvelin.inventory.api.ads

import androidx.annotation.RestrictTo

/**
 * Base type for all A11 ad size models.
 *
 * Implementations are marker/config wrappers.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed interface AdSizeBase
