/*
 * Exposes AppLovin MAX debug settings as two boolean options, plus two launchers for the SDK's
 * Mediation and Creative Debuggers. init loads persisted choices from DebugPreferences into the
 * shared DebugFlags and into the option entries. It also sets DebugFlags.verboseLogging from the
 * manifest test-environment flag. Later toggles arrive through onBoolValueChanged, which writes
 * both DebugFlags and DebugPreferences so the two stay in step.
 */
package com.elvelin.inventory.navidad.adapters.applovin.tool

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.Keep
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.api.adsize.OptionsViewModel
import logging.inventoryLogger
import debug.DebugFlags
import debug.DebugPreferences
import logtags.LogTags

/**
 * AppLovin MAX options and activity launchers.
 */
@Keep
class AppLovinMaxTestTool : OptionsViewModel(
    options = listOf(
        OptionsViewModel.Option.BooleanOption(
            id = "max-verbose-logging",
            title = "MAX verbose logging",
            description = "Enables verbose logging for this adapter.\n" +
                    "Always active if A11.setDevelopmentModeEnabled(true).",
        ),
        OptionsViewModel.Option.BooleanOption(
            id = "max-creative-debugger",
            title = "MAX Creative Debugger",
            description = "Enables the MAX Creative Debugger for this adapter.",
        )
    )
) {
    override val adapterId: String get() = "applovin"

    override val title: String get() = "AppLovin MAX Adapter"

    override val description: String
        get() = "MAX test ads are controlled at build time by AndroidManifest meta-data " +
                "`applovin.sdk.is_test_environment` (true|false). The SDK reads it at process start, " +
                "so there is no runtime toggle here. Defaults to true in this app."

    override val activityLaunchers = listOf(
        ActivityLauncher(
            title = "MAX - Mediation Debugger",
            launcher = { activity ->
                runCatching {
                    // runCatching stops a failure to open the debugger from propagating out of the
                    // launcher; the error is logged under the max tag instead.
                    AppLovinSdk.getInstance(activity).showMediationDebugger()
                }.onFailure {
                    inventoryLogger(LogTags, "max").error(it, "[AppLovinMaxTestTool] Failed to open Mediation Debugger.")
                }
            }
        ),
        ActivityLauncher(
            title = "MAX - Creative Debugger",
            launcher = { activity ->
                runCatching {
                    AppLovinSdk.getInstance(activity).showCreativeDebugger()
                }.onFailure {
                    inventoryLogger(LogTags, "max").error(it, "[AppLovinMaxTestTool] Failed to open Creative Debugger.")
                }
            }
        )
    )

    /**
     * Reads AndroidManifest meta-data `applovin.sdk.is_test_environment` (boolean or string "true").
     */
    private fun readManifestTestEnvironmentFlag(context: Context): Boolean =
        runCatching {
            // getApplicationInfo can throw if the package is not found; runCatching turns that, or
            // any other exception here, into false.
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // With no meta-data bundle at all, the flag is treated as off.
            val meta = appInfo.metaData ?: return false
            val key = "applovin.sdk.is_test_environment"
            when {
                !meta.containsKey(key) -> false
                // Bundle.getBoolean returns the default false when the value is stored as a
                // string. So a string "TRUE" falls through to the branch below, where a
                // case-insensitive match yields true.
                meta.getBoolean(key, false) -> true
                else -> {
                    val s = meta.getString(key)
                    s != null && s.equals("true", ignoreCase = true)
                }
            }
        }.getOrDefault(false)

    override fun init(context: Context) {
        DebugPreferences.init(context)
        val verboseLogging = DebugPreferences.getVerboseLogging()
        val creativeDebugger = DebugPreferences.getCreativeDebugger()

        // The verbose-logging preference drives DebugFlags.debugMode, while
        // DebugFlags.verboseLogging is taken from the manifest flag on the next line.
        DebugFlags.debugMode = verboseLogging
        DebugFlags.creativeDebugger = creativeDebugger
        DebugFlags.verboseLogging = readManifestTestEnvironmentFlag(context)

        // These ids must match the ids declared in the options list, or the stored values will not
        // reach those entries.
        updateOptionValue("max-verbose-logging", OptionValue.BoolValue(verboseLogging))
        updateOptionValue("max-creative-debugger", OptionValue.BoolValue(creativeDebugger))
    }

    /**
     * Keys other than the two option ids are ignored. Each handled key updates the in-memory flag
     * and persists the choice, so init restores it on the next start.
     */
    override fun onBoolValueChanged(key: String, value: OptionValue.BoolValue) {
        when (key) {
            "max-verbose-logging" -> {
                DebugFlags.debugMode = value.value
                DebugPreferences.setVerboseLogging(value.value)
            }
            "max-creative-debugger" -> {
                DebugFlags.creativeDebugger = value.value
                DebugPreferences.setCreativeDebugger(value.value)
            }
        }
    }

}
