/*
 * Starts A11 with both a static config JSON and host URLs. It waits until the config repository
 * reports a remote source, then checks that exactly one config query reached the server.
 */
package com.elvelin.sirius.sdk

import app.inventory.config.ConfigOrigin
import com.elvelin.sirius.sdk.A11Start.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class A11BothInitTest {
    @Test
    fun aStaticConfigWithHostUrlsIsUsedUntilTheRemoteOneIsFetched() {
        // The shared server is accessed only for its side effect, before init is given its host
        // URL.
        server
        A11.init(RuntimeEnvironment.getApplication(), "app-key", A11Start.configJson, listOf(StandInServer.HOST_URL))
        val repository = A11Start.services().configService
        // waitFor returns a Boolean, so a false return fails this assertion.
        assertTrue(A11Start.waitFor { repository.stateFlow.value.source == ConfigOrigin.REMOTE })
        // The static config did not stop the remote fetch, and the fetch was made only once.
        assertEquals(1, server.configQueries().size)
    }
}
