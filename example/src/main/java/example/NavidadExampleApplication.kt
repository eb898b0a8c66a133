package example

import android.app.Application
import app.component.AppComponentHolder
import app.inventory.config.ConfigInput
import com.elvelin.inventory.navidad.O7AdsNavidad
import java.net.URL

/**
 * A host that uses O7AdsNavidad itself: it creates it and starts it with the static config it reads from the URL given
 * in the system property `navidad.configUrl` (the README's start command points it at the stand-in server).
 */
open class NavidadExampleApplication : Application() {
    val navidad = O7AdsNavidad()

    override fun onCreate() {
        super.onCreate()
        val config = URL(System.getProperty("navidad.configUrl")).readText()
        // The SDK's shared component comes first, as A11's init makes it before it starts O7AdsNavidad.
        AppComponentHolder.initialize(this)
        navidad.init(this, "example-app-key", null, ConfigInput.StaticOnly(config))
    }
}
