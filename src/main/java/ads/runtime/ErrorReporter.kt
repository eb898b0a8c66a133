/*
 * Forwards metadata and non-fatal errors to FelisErrorReporting, passing "O7" as the first
 * metadata argument.
 */
package ads.runtime

import ads.mediation.AdType
import com.elvelin.felis.errorreporting.FelisErrorReporting

object ErrorReporter {
    fun addMetadata(key: String, metadata: Any, type: AdType) {
        // For key "load" and type name "banner", the key becomes "loadBanner".
        val value = type.typeName.replaceFirstChar { it.uppercaseChar() }

        FelisErrorReporting.addMetadata("O7", key + value, metadata)
    }

    fun reportNonFatal(throwable: Throwable) {
        FelisErrorReporting.reportNonFatalError(throwable)
    }
}
