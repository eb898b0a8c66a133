package sdk.ads

import androidx.annotation.RestrictTo

/**
 * Callers get no ordering or uniqueness rule for the names from this interface.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface NetworkNameProvider {

    /*
    * Get list of network names.
    *
    * Return list of network names.
    * */
    fun getNetworkNames(): List<String>
}
