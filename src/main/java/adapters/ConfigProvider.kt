/*
 * Suspending config map loader with an enabled flag, optional privacy state and identifier setter.
 */
package adapters

import android.content.Context
import ads.mediation.CreativeApi

interface ConfigProvider {
    val isEnabled: Boolean
    suspend fun loadConfig(context: Context): Map<String, Any?>
    fun getPrivacyState(): CreativeApi?

    fun setIdentifier(identifer: String?)
}
