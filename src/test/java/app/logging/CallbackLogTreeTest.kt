/*
 * Plants two CallbackLogTree instances in Timber and checks what each receives. Component-logger
 * messages arrive with the prefix "[a11/net]", or "[a11]" for a null component. Item-logger
 * messages reach neither tree. An uprooted tree stops receiving, and after uprootAll nothing
 * arrives at all.
 */
package app.logging

import org.junit.Assert.assertEquals
import org.junit.Test
import timber.log.Timber

class CallbackLogTreeTest {

    @Test
    fun componentLogsReachEachAddedLoggerOnceUntilRemoved() {
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        val trees = listOf(CallbackLogTree { _, msg -> first += msg }, CallbackLogTree { _, msg -> second += msg })
        trees.forEach { Timber.plant(it) }
        try {
            Timber.componentLogger("net").info("up")
            Timber.itemLogger("net").info("item entries stay inside the SDK")
            Timber.uproot(trees[1])
            Timber.componentLogger(null).warn("down")
        } finally {
            // Done in finally so the global Timber forest is cleared even if a log call throws.
            Timber.uprootAll()
        }
        Timber.componentLogger("net").info("after removal")

        assertEquals(listOf("[a11/net] up", "[a11] down"), first)
        assertEquals(listOf("[a11/net] up"), second)
    }
}
