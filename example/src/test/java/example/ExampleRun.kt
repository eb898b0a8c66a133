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
 * The example app with the stand-in server started first and named as its host URL. Robolectric starts no
 * manifest provider, so the startup provider (ProcessLifecycleOwner, WorkManager) is started first, as Android would.
 */
class StandInExampleApplication : ExampleApplication() {
    lateinit var server: StandInServer

    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        server = StandInServer.start()
        System.setProperty("a11.hostUrl", StandInServer.HOST_URL)
        super.onCreate()
    }
}

/**
 * Runs the example app under Robolectric against the stand-in server (README: Start).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + Integer.getInteger("example.seconds", 20) * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        controller.destroy()
        (controller.get().application as StandInExampleApplication).server.close()
    }
}
