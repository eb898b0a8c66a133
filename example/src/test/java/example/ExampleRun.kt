package example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/**
 * The example app with the stand-in server started first and named as its host URL. Robolectric starts no
 * manifest provider, so the startup provider (ProcessLifecycleOwner, WorkManager) is started first, as Android would.
 * The app is installed as a device installs one, with a label and a version name, and the device's network is
 * a connected one (INTERNET, VALIDATED).
 */
class StandInExampleApplication : ExampleApplication() {
    lateinit var server: StandInServer

    override fun onCreate() {
        applicationInfo.nonLocalizedLabel = "Example Host"
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).versionName = "1.0"
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val connected = ShadowNetworkCapabilities.newInstance()
        shadowOf(connected).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connected).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, connected)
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
