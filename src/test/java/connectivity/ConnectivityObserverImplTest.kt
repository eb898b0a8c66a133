/*
 * Checks that ConnectivityObserverImpl.isConnected follows what the shadowed connectivity manager
 * is set to. Each step changes the manager and then builds a fresh observer, so nothing carries
 * over from an earlier observer. With INTERNET set, the observer reports connected. With no
 * capabilities, or with no active network info and the default network inactive, it reports not
 * connected.
 */
package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import lifecycle.ProcessLifecycleSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityObserverImplTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Each call builds a new observer, with a fresh ProcessLifecycleSource, on MainScope and
     * Dispatchers.Default.
     */
    private fun observer() = ConnectivityObserverImpl(context, ProcessLifecycleSource(), MainScope(), Dispatchers.Default)

    @Test
    fun reportsTheStateTheConnectivityManagerIsSetTo() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        assertTrue(observer().isConnected())

        // An empty NetworkCapabilities removes INTERNET from the active network.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(observer().isConnected())

        // These two calls clear what the manager reports, for the last case.
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(observer().isConnected())
    }
}
