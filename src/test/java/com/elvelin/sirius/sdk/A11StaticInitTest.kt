/*
 * Initialises A11 with a static config string instead of host URLs. A blank string leaves A11
 * uninitialised, so the rewarded getter throws. The config JSON read by A11Start then succeeds,
 * and the resulting config is marked STATIC with no config query reaching StandInServer.
 */
package com.elvelin.sirius.sdk

import app.inventory.config.ConfigOrigin
import com.elvelin.sirius.sdk.A11Start.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class A11StaticInitTest {
    @Test
    fun aBlankStaticConfigIsRefusedAndAStaticConfigIsTakenWithoutFetching() {
        val app = RuntimeEnvironment.getApplication()
        // Started so that configQueries can show, below, that nothing was fetched.
        server
        A11.init(app, "app-key", "  ")
        assertThrows(IllegalStateException::class.java) { A11.getRewardedAd("stand-in-rewarded") }

        A11.init(app, "app-key", A11Start.configJson)
        A11.getRewardedAd("stand-in-rewarded")
        val repository = A11Start.services().configService
        // The config is applied asynchronously; waitFor returns whether it arrived within 20 s.
        assertTrue(A11Start.waitFor { repository.stateFlow.value.config != null })
        assertEquals(ConfigOrigin.STATIC, repository.stateFlow.value.source)
        assertEquals(emptyList<String>(), server.configQueries())
    }
}
