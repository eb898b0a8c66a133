/*
 * Acts as the process's default uncaught-exception handler: it saves the crash to a file, then
 * passes the crash to the handler it replaced, or exits with status 1 if there was none.
 */
package io.bidmachine

import android.content.Context
import kotlin.system.exitProcess

internal class BidMachineExceptionHandler(
    private val applicationContext: Context,
    private val baseUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        // Failures while saving are caught, so the previous handler or the exit still runs.
        runCatching {
            saveCrashToFile(throwable, applicationContext)
        }
        if (baseUncaughtExceptionHandler != null) {
            baseUncaughtExceptionHandler.uncaughtException(thread, throwable)
        } else {
            exitProcess(1)
        }
    }
}
