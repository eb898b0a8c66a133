/*
 * Starts A11 with a host list pointing at StandInServer, then takes the O7AdsNavidad formats
 * splash, hot splash, native and grid through load and show. O7AdsNavidad gets its services by
 * injecting itself into the AdsGraph held by NavidadRuntime. Each load listener records "<format>
 * loaded" or "<format> <error code>" and then runs its show lambda, whose HeardShow listener
 * records "<format> shown". Once all eight entries are heard, the test closes the native ad and
 * reads the permissions. It then checks those results, and the grid's icon data, against what
 * StandInNetworkPlugin recorded and declares.
 */
package com.elvelin.sirius.sdk

import android.app.Activity
import android.view.View
import ads.di.AdsGraph
import app.ads.AdCallbackParams
import app.ads.AdLoadListener
import app.errors.SdkError
import com.elvelin.inventory.api.core.AdIconData
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.sdk.A11Start.logs
import java.util.concurrent.CopyOnWriteArrayList
import navidad.runtime.NavidadRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer
import stubs.network.StandInNetworkPlugin

@RunWith(RobolectricTestRunner::class)
class A11NavidadFormatsTest {
    @Test
    fun splashHotSplashNativeAndGridLoadAndShowFromTheStartedSdk() {
        // The logger is added before init, so that init's own messages also land in A11Start.logs
        // for the failure message.
        A11.addLogger(A11Start.logger)
        // Touching the lazy server sets up the startup provider and starts StandInServer before
        // init uses its host URL.
        A11Start.server
        A11.init(RuntimeEnvironment.getApplication(), "app-key", listOf(StandInServer.HOST_URL))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val navidad = O7AdsNavidad().also { (NavidadRuntime.graph as AdsGraph).init(it) }
        val heard = CopyOnWriteArrayList<String>()
        // A local factory that builds one listener per format; each differs only in its label and
        // in what it shows once loaded.
        fun loaded(format: String, show: () -> Unit) = object : AdLoadListener {
            override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) { heard += "$format loaded"; show() }
            override fun onError(error: SdkError) { heard += "$format ${error.code}" }
        }
        navidad.loadSplash("stand-in-splash", activity, loaded("splash") {
            navidad.showSplash("stand-in-splash", activity, HeardShow("splash", heard))
        })
        navidad.loadHotSplash("stand-in-hot-splash", activity, loaded("hot splash") {
            navidad.showHotSplash("stand-in-hot-splash", activity, HeardShow("hot splash", heard))
        })
        navidad.loadNative("stand-in-native", activity, loaded("native") {
            // The map hands one view to the native show, under the key NativeAdsTitleLabel.
            navidad.showNative("stand-in-native", activity, HeardShow("native", heard), mapOf("NativeAdsTitleLabel" to View(activity)))
        })
        // Set only from the grid's loaded callback, so it stays null unless the grid loads; the !!
        // below relies on that.
        var icons: List<AdIconData>? = null
        navidad.loadIxbeNiaGrid("stand-in-game-wall", activity, loaded("grid") {
            icons = navidad.getIxbeNiaGridIconData("stand-in-game-wall")
            navidad.showIxbeNiaGrid("stand-in-game-wall", activity, HeardShow("grid", heard))
        })

        // flatMap gives eight entries, for example "grid loaded" and "grid shown".
        val all = listOf("splash", "hot splash", "native", "grid").flatMap { listOf("$it loaded", "$it shown") }
        // Idles the main looper until every entry is heard or 20 s pass; the Boolean result is
        // unused, and the assertion below catches a timeout.
        A11Start.waitFor { heard.containsAll(all) }
        navidad.closeNative("stand-in-native")
        val permissions = navidad.getExternalDangerousPermissions()
        A11Start.server.close()
        assertTrue(heard.toString() + logs.takeLast(60).joinToString("\n"), heard.containsAll(all))
        // CLOSED must hold exactly one entry, and its id must be slot-native.
        assertEquals(listOf("slot-native"), StandInNetworkPlugin.CLOSED.map { it["id"] })
        // Each icon contributes its adId and then its name, so a single icon yields this
        // two-element list.
        assertEquals(listOf("stand-in-game", "Stand-in game"), icons!!.flatMap { listOf(it.adId, it.name) })
        // The permissions O7AdsNavidad reports must equal the list the plugin declares.
        assertEquals(StandInNetworkPlugin.PERMISSIONS, permissions)
    }
}
