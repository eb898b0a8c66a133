/*
 * Checks that FelisErrorReporting forwards breadcrumbs, metadata and non-fatal errors to the
 * DiagnosticsLogger providers. A recording logger is installed before load. Each report adds one
 * entry, and the order of all entries is compared.
 */
package com.elvelin.felis.errorreporting

import ads.mediation.AdType
import ads.runtime.ErrorReporter
import android.content.Context
import logging.DiagnosticsLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reporting.ReportingComponentFactory

@RunWith(RobolectricTestRunner::class)
class FelisErrorReportingTest {

    @Test
    fun breadcrumbsMetadataAndNonFatalErrorsReachTheHostsLoggers() {
        val recorded = mutableListOf<Any>()
        // Providers are set before load, so load can find the recording logger.
        ReportingComponentFactory.providers = listOf(object : DiagnosticsLogger {
            override fun accept(arg: Context) { recorded += "context" }
            override fun logError(throwable: Throwable) { recorded += throwable }
            override fun logEvent(event: String) { recorded += event }
            override fun log(tag: String, key: String, value: Any) { recorded += "$tag.$key=$value" }
        })
        val error = IllegalStateException("boom")

        FelisErrorReporting.load(RuntimeEnvironment.getApplication())
        FelisErrorReporting.reportBreadcrumb("init", "start")
        ErrorReporter.addMetadata("fill", 3, AdType.REWARDED)
        ErrorReporter.reportNonFatal(error)

        // load records "context", and the breadcrumb arrives as "[init] start". Metadata "fill"
        // with REWARDED becomes tag O7 with key fillVideo and value 3, and the error is the same
        // instance that was reported.
        assertEquals(listOf("context", "[init] start", "O7.fillVideo=3", error), recorded)
    }
}
