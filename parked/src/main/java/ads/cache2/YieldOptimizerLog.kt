package ads.cache2

import app.logging.inventoryLogger
import logging.LogTags

internal object YieldOptimizerLog {
    /**
     * Messages go to the "yo" inventory logger, prefixed like [YieldOptimizer_Fuzzer].
     */
    fun info(component: String, message: String) {
        LogTags.inventoryLogger("yo").info("[YieldOptimizer_$component] $message")
    }

    fun debug(component: String, message: String) {
        LogTags.inventoryLogger("yo").debug("[YieldOptimizer_$component] $message")
    }
}
