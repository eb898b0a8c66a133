/*
 * Fans breadcrumbs, metadata and non-fatal errors out to each diagnostics logger of the reporting
 * component created in load. Until load runs, the provider list is null, so every report call
 * quietly does nothing.
 */
package com.elvelin.felis.errorreporting

import android.content.Context
import logging.DiagnosticsLogger
import reporting.ReportingComponent
import reporting.ReportingComponentFactory

object FelisErrorReporting {

    private lateinit var reportingComponent: ReportingComponent

    private var reportingProviders: List<DiagnosticsLogger>? = null

    @JvmStatic
    fun reportBreadcrumb(message: String) {
        reportingProviders?.forEach {
            it.logEvent(message)
        }
    }

    @JvmStatic
    fun reportBreadcrumb(
        tag: String,
        message: String,
    ) {
        // For example, tag "net" and message "timeout" reach the loggers as "[net] timeout".
        reportBreadcrumb("[$tag] $message")
    }

    @JvmStatic
    fun addMetadata(
        section: String,
        key: String,
        metadata: Any,
    ) {
        reportingProviders?.forEach {
            it.log(section, key, metadata)
        }
    }

    fun load(context: Context) {
        val component = ReportingComponentFactory.factory().create(context)
        // A later load call replaces both the component and the provider list.
        reportingComponent = component
        reportingProviders = component.providers
    }

    @JvmStatic
    fun reportNonFatalError(e: Throwable) {
        reportingProviders?.forEach {
            it.logError(e)
        }
    }
}
