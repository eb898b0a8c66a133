/*
 * Process-wide entry point that builds one AppComponent in init and forwards every property getter
 * to it, so init must run first or the lateinit field throws.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.RestrictTo
import app.async.SuspendProvider
import app.component.AppComponent
import app.environment.EnvironmentInfo
import app.storage.StorageProvider

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object AppServices {
    private lateinit var component: AppComponent

    @JvmStatic
    val store: SuspendProvider
        get() = component.store

    @JvmStatic
    val remoteConfig: EnvironmentInfo
        get() = component.remoteConfig

    @JvmStatic
    val dependencies: AppDependencies
        get() = component.dependencies

    @JvmStatic
    val storageProvider: StorageProvider
        get() = component.storageProvider

    val preferences: SharedPreferences
        get() = component.preferences

    /**
     * Each call replaces the component, then stores an "AppLoading" entry before the loader starts
     * with the component's initializer and scope.
     */
    fun init(context: Context) {
        component = AppComponent.create(context)
        component.storageProvider.put("AppLoading")
        component.appLoader.load(component.sdkInitializer, component.appScope)
    }
}
