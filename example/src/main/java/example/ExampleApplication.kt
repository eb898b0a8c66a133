package example

import android.app.Application
import com.elvelin.sirius.api.Logger
import com.elvelin.sirius.api.UserConsent
import com.elvelin.sirius.api.VendorId
import com.elvelin.sirius.sdk.A11

/**
 * The host's part: an app that starts the SDK against the host URL given in the system property
 * `a11.hostUrl` (the README's start command points it at the stand-in server).
 */
open class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        A11.addLogger(object : Logger {
            override fun log(level: Int, message: String) = println("log $level $message")
        })
        A11.privacy.setUserConsent(UserConsent(UserConsent.Jurisdiction.GDPR, mapOf(VendorId("stand-in-network") to true)))
        A11.publisherProvidedSignals.setUserId("example-user")
        A11.init(this, "example-app-key", listOf(System.getProperty("a11.hostUrl", "")))
    }
}
