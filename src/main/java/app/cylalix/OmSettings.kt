/*
 * Holds OM settings whose partner-name default is the last '-'-separated segment of the Omid
 * library version, computed once and shared by all instances.
 */
package app.cylalix

import com.iab.omid.library.aurion11.Omid

data class OmSettings(
    val isOmRequired: Boolean = true,
    val omPartnerName: String = DEFAULTS.getVersionName(),
    val sdkVersionName: String = DEFAULTS.getFallbackVersion(),
) {
    private class OmSettingsDefaults {
        fun getVersionName(): String = getVersionParts().last()

        fun getVersionParts(): List<String> = VERSION_PARTS_LAZY.value

        fun getFallbackVersion(): String = "0.9.7"
    }

    companion object {
        private val DEFAULTS = OmSettingsDefaults()

        /**
         * Lazy, so Omid.getVersion() runs only when a default partner name is first needed.
         */
        private val VERSION_PARTS_LAZY = lazy { splitOmidVersion() }

        private fun splitOmidVersion(): List<String> {
            return Omid.getVersion().split("-")
        }
    }
}
