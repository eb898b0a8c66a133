package com.elvelin.sirius.sdk

import ads.di.AdsGraph
import androidx.startup.InitializationProvider
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.sirius.api.Logger
import navidad.runtime.NavidadRuntime
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.os.Looper
import java.util.concurrent.TimeUnit
import stubs.StandInServer

/**
 * What the A11 tests share: each A11*Test class runs in a JVM of its own (sdk/pom.xml), since A11 is initialised
 * once per process. The stand-in server plays the host URL; the startup provider is started as Android would.
 */
object A11Start {
    val server: StandInServer by lazy {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        StandInServer.start()
    }
    val configJson: String = javaClass.classLoader!!.getResource("inventory-config.json")!!.readText()
    val logs = mutableListOf<String>()
    val logger = object : Logger {
        override fun log(level: Int, message: String) { synchronized(logs) { logs += message } }
    }

    /** The services the graph injects, as O7AdsNavidad holds them after init. */
    fun services() = O7AdsNavidad().also { (NavidadRuntime.graph as AdsGraph).init(it) }.appServices

    /** Starts A11 against the stand-in as an installed app: it has a label and a version name, which RTB bid requests carry. */
    fun initInstalledApp() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nonLocalizedLabel = "Test Host"
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        A11.addLogger(logger)
        server
        A11.init(app, "app-key", listOf(StandInServer.HOST_URL))
    }

    /** Idles the main looper until [done] holds or 20 s pass. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return done()
    }

    /** Runs the clock as a device's runs (a video plays, a shown ad plays to its end, a close button shows by it) until [done] holds or 20 s pass. */
    fun playUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
