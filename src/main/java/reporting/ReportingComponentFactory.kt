package reporting

import android.content.Context
import logging.DiagnosticsLogger

/**
 * Builds the [ReportingComponent] with the loggers the host hands in; there are none by default.
 */
object ReportingComponentFactory {

    /**
     * Set by the host before the SDK loads error reporting; each logger gets the context on create.
     */
    @Volatile
    var providers: List<DiagnosticsLogger> = emptyList()

    fun factory(): Factory = Factory { context ->
        val loggers = providers
        loggers.forEach { it.accept(context) }
        object : ReportingComponent {
            override val providers = loggers
        }
    }

    fun interface Factory {
        fun create(context: Context): ReportingComponent
    }
}
