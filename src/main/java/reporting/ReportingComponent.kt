package reporting

import logging.DiagnosticsLogger

/**
 * The error-reporting component: the diagnostics loggers that breadcrumbs, metadata and non-fatal
 * errors go to.
 */
interface ReportingComponent {
    val providers: List<DiagnosticsLogger>
}
