package example

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StandInServer

/**
 * The O7AdsNavidad example app with the stand-in server started first and its config URL named. The startup provider
 * (ProcessLifecycleOwner, WorkManager) is started first, as Android would.
 */
class StandInNavidadExampleApplication : NavidadExampleApplication() {
    lateinit var server: StandInServer

    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        server = StandInServer.start()
        System.setProperty("navidad.configUrl", server.url(StandInServer.CONFIG_PATH))
        super.onCreate()
    }
}

/**
 * Runs the O7AdsNavidad example app under Robolectric against the stand-in server (README: Start).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInNavidadExampleApplication::class)
class NavidadExampleRun {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(NavidadExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + Integer.getInteger("example.seconds", 20) * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        controller.destroy()
        (controller.get().application as StandInNavidadExampleApplication).server.close()
    }
}
