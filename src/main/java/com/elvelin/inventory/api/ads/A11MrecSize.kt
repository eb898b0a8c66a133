package com.elvelin.inventory.api.ads

import androidx.annotation.RestrictTo

/**
 * A11 MREC size marker model.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data object A11MrecSize : AdSizeBase
