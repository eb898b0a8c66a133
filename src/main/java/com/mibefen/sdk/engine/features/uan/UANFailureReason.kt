package com.mibefen.sdk.engine.features.uan

import androidx.annotation.Keep

/**
 * Enum class representing the reasons for a UAN failure.
 * Used in conjunction with [UANResult] to indicate the reason for a failure.
 */
@Keep
enum class UANFailureReason {
    /**
     * The ad network version is not among the supported versions
     */
    VERSION_MISMATCH,

    /**
     * Unsupported adapter
     */
    UNSUPPORTED_ADAPTER,

    /**
     * The configuration could not be loaded
     */
    MISSING_CONFIG,

    /**
     * Ad network is not added to monitored ad networks
     */
    PUBLISHER_ADNETWORK_IGNORE,

    /**
     * An internal error has occurred
     */
    INTERNAL_ERROR,

    /**
     * The SDK is not initialized
     */
    INTEGRATION_ERROR,

    /**
     * Ad network integration is not supported yet
     */
    UNSUPPORTED_ADNETWORK,

    /**
     * The current ad format is not supported yet.
     */
    UNSUPPORTED_ADFORMAT;

    /**
     * Arguments are positional and extra ones are ignored. A missing one becomes a bracketed
     * placeholder, so getDescription("X", "2.0") for VERSION_MISMATCH ends with "supports versions
     * [Unknown support scope]". For VERSION_MISMATCH the order is ad network, version, supported
     * versions.
     */
    fun getDescription(vararg arguments: String): String = when (this) {
        VERSION_MISMATCH -> {
            val adNetwork = if (arguments.isNotEmpty()) arguments[0] else "[Unknown ad network]"
            val version = if (arguments.size >= 2) arguments[1] else "[Unknown version]"
            val supportedVersions = if (arguments.size >= 3) arguments[2] else "[Unknown support scope]"
            "Version mismatch, $adNetwork has version $version, Acme supports versions $supportedVersions"
        }
        UNSUPPORTED_ADAPTER -> {
            val adapter = if (arguments.isNotEmpty()) arguments[0] else "[Unknown adapter]"
            "Unsupported adapter: $adapter"
        }
        MISSING_CONFIG -> "Failed to load the config"
        PUBLISHER_ADNETWORK_IGNORE -> {
            val adNetwork = if (arguments.isNotEmpty()) arguments[0] else "[Unknown ad network]"
            "$adNetwork is not added to monitored ad networks"
        }
        INTERNAL_ERROR -> "Internal error"
        INTEGRATION_ERROR -> "Acme SDK is not initialized"
        UNSUPPORTED_ADNETWORK -> {
            val adNetwork = if (arguments.isNotEmpty()) arguments[0] else "[Unknown ad network]"
            "$adNetwork is not implemented yet"
        }
        UNSUPPORTED_ADFORMAT -> {
            val adFormat = if (arguments.isNotEmpty()) arguments[0] else "[Unknown ad format]"
            "Ad format $adFormat is not supported"
        }
    }

    /**
     * Gives the lowercase constant name, for example "missing_config". fromString depends on this
     * form, so changing it changes which strings parse.
     */
    override fun toString() = super.toString().lowercase()

    companion object {
        /**
         * Converts a [String] to a [UANFailureReason] if possible.
         * The [String] must match the name of one of the enum values, ignoring case.
         *
         * @param value The [String] to convert.
         * @return The [UANFailureReason] that corresponds to the [String], or `null` if no such value exists.
         */
        fun fromString(value: String): UANFailureReason? = entries.find {
            // Both sides are lowercased, so "Missing_Config" and "MISSING_CONFIG" both give
            // MISSING_CONFIG. A string that matches no name gives null.
            it.toString() == value.lowercase()
        }
    }
}
