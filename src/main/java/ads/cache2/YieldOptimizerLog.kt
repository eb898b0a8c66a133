/*
 * Sends yield-optimizer logs to the "yo" inventory logger. Component "Fuzzer" gives the prefix
 * "[YieldOptimizer_Fuzzer]".
 */
package ads.cache2

import app.logging.inventoryLogger
import timber.log.Timber

internal object YieldOptimizerLog {
    fun info(component: String, message: String) {
        Timber.inventoryLogger("yo").info("[YieldOptimizer_$component] $message")
    }

    fun debug(component: String, message: String) {
        Timber.inventoryLogger("yo").debug("[YieldOptimizer_$component] $message")
    }
}
