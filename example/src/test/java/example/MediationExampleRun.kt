package example

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.StandInServer

/**
 * Runs the mediation example (README: Start) under Robolectric, in a JVM of its own, since A11 starts once per process:
 * the stand-in server is started and named as the adapter's host URL (`a11.hostUrl`); the startup provider
 * (ProcessLifecycleOwner, WorkManager) is started first, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class MediationExampleRun {
    @Test
    fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        StandInServer.start().use {
            System.setProperty("a11.hostUrl", StandInServer.HOST_URL)
            val controller = Robolectric.buildActivity(MediationExampleActivity::class.java).setup()
            val end = System.currentTimeMillis() + Integer.getInteger("example.seconds", 20) * 1000L
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            controller.destroy()
        }
    }
}
