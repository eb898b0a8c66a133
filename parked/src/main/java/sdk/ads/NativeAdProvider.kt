package sdk.ads

import android.content.Context
import androidx.annotation.RestrictTo
import model.AdProviderConfig

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface NativeAdProvider {

    /**
     * May return null, as getExtras may too, so callers must handle both.
     */
    fun getConfig(): AdProviderConfig?

    fun isEnabled(): Boolean

    /*
    * Load extras for native ad provider.
    *
    * 'context' - Context interface to global information about the application.
    *
    * Return data to be used with ad loader.
    * */
    suspend fun getExtras(context: Context): Map<String, Any>?

    fun setUserId(userId: String?)
}
