/*
 * Keeps the context, config provider and environment info passed to initialize, which must run
 * first or the lateinit fields throw on access. getUserCountryCode loads the config and uses its
 * clientCountryCode. It falls back to environmentInfo.countryCode when the config or that code is
 * null.
 */
package app.service

import android.content.Context
import androidx.annotation.RestrictTo
import app.async.SuspendProvider
import app.environment.EnvironmentInfo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ServiceBase : PersistenceService {
    private lateinit var felisConfig: SuspendProvider
    private lateinit var environmentInfo: EnvironmentInfo
    protected lateinit var context: Context

    override fun initialize(
        context: Context,
        felisConfig: SuspendProvider,
        environmentInfo: EnvironmentInfo
    ) {
        this.context = context
        this.felisConfig = felisConfig
        this.environmentInfo = environmentInfo
    }

    override suspend fun getUserCountryCode(): String {
        val config = felisConfig.loadConfig()
        return config?.clientCountryCode
            ?: environmentInfo.countryCode
    }
}
