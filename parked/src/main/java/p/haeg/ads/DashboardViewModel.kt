/*
 * Builds and holds the content of a four-tab SDK dashboard and logs it as one report. initialize
 * launches one setup coroutine per tab on the shared main scope. Each setup does nothing if its
 * StateFlow already holds sections; otherwise it fills the flow with DashboardSection lists built
 * from MibeFenCore configuration, DashboardData statuses, the adapter registry, stored settings
 * and app details. The features tab holds toggles whose setters write into MibeFenCore, and the
 * time-limit toggles also empty and rebuild the general info and ad network tabs. logDashboardInfo
 * reads whatever the four flows hold at call time, so a tab not yet built is absent from the log.
 */
package p.haeg.ads

import android.os.Build
import com.mibefen.sdk.R
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.unity.mediation.AHUnityMediators
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import androidx.lifecycle.ViewModel

/**
 * ViewModel for managing MibeFen SDK dashboard state and operations.
 * 
 * This ViewModel handles the lifecycle of dashboard data including general info,
 * ad network status, mediation status, and feature toggles. The tabs are set up
 * in parallel and results are emitted via StateFlow.
 */
internal class DashboardViewModel : ViewModel() {

    // Job reference for the initialize() coroutine
    private var initializeJob: Job? = null

    // Individual tab states initialized with empty data
    private val _generalInfoState = MutableStateFlow<List<DashboardSection>>(emptyList())
    /**
     * Read-only view of the general info sections; collectors see each replacement made by the tab
     * setup or after a time-limit toggle.
     */
    val generalInfoFlow = _generalInfoState.asStateFlow()

    private val _mediationStatusState = MutableStateFlow<List<DashboardSection>>(emptyList())
    /**
     * Holds a single mediation section once built, and the setup guard keeps it as it is while it
     * is non-empty.
     */
    val mediationStatusFlow = _mediationStatusState.asStateFlow()

    private val _adNetworkState = MutableStateFlow<List<DashboardSection>>(emptyList())
    /**
     * Emptied and rebuilt whenever either time-limit toggle changes, so the per-network limits
     * follow the new configuration.
     */
    val adNetworkFlow = _adNetworkState.asStateFlow()

    private val _featuresState = MutableStateFlow<List<DashboardSection>>(emptyList())
    /**
     * Built once; its toggles read live values through getValue, so the section does not need
     * rebuilding when those values change.
     */
    val featuresFlow = _featuresState.asStateFlow()

    /**
     * Mediation system used for the mediation tab header and the logged report; it is read when
     * those are built, and null gives an empty header.
     */
    var adSdk : AdSdk? = null

    /**
     * Starts all dashboard tabs in parallel coroutines and counts the dashboard session
     * once every tab setup has been started.
     */
    fun initialize() {
        initializeJob = AppScopes.mainScope.scope().launch {
            // Each async returns the Job of a setup that launches its own coroutine, so awaitAll
            // resumes once the four launches are made, not when the tabs have been filled.
            awaitAll(
                async { setupGeneralInfoTab() },
                async { setupMediationStatusTab() },
                async { setupAdNetworkTab() },
                async { setupFeaturesTestTab() }
            )
            // Incremented on every initialize call that reaches this point, so two calls count two
            // sessions even though the guards leave already filled tabs untouched.
            MibeFenCore.instance.sessionCount++
        }
    }

    /**
     * Logs the content of all dashboard tabs together with session, time, device and app details.
     */
    fun logDashboardInfo() {
        // Sections join in tab order: general info, mediation, ad networks, then features; a tab
        // that is still empty adds nothing.
        val items = _generalInfoState.value + _mediationStatusState.value + _adNetworkState.value + _featuresState.value
        // Session count, time, device and app version are read at log time, not when the tabs were
        // set up.
        val dashboardInfo = DashboardInfo(
            mediationSystem = adSdk,
            sessionCount = MibeFenCore.instance.sessionCount,
            generalTime = getFormattedDate(),
            device = buildDeviceInfo(),
            trackingInfo = buildTrackingInfo(),
            adNetworks = items
        )
        // The report is turned into JSON using the SDK context and logged as a string under the
        // dashboard info category.
        Logger2.log(
            category = LogCategory.INTEGRATION_DASHBOARD_INFO,
            message = dashboardInfo.toJson(MibeFen.getContext()).toString()
        )
    }

    /**
     * Sets up the general information tab with SDK version, app info, and initialization status.
     * Builds the app info, SDK info and initialization status sections in parallel.
     */
    private fun setupGeneralInfoTab(): Job {
        return AppScopes.mainScope.scope().launch {
            // Guard that makes repeated setup a no-op; the time-limit toggles empty this flow
            // first so the rebuild gets past it.
            if(_generalInfoState.value.isNotEmpty()) return@launch
            _generalInfoState.update {
                // awaitAll returns results in argument order, so the tab always lists app info,
                // then SDK info, then initialization status, whichever finishes first.
                awaitAll(
                    async { buildAppInfo() },
                    async { buildSdkInfo() },
                    async { buildInitStatus() }
                )
            }
        }
    }

    /**
     * Sets up the mediation status tab with active system and format statuses.
     * Shows initialization status and impression readiness for each ad format.
     */
    private fun setupMediationStatusTab(): Job {
        return AppScopes.mainScope.scope().launch {
            // Same fill-once guard as the other tabs.
            if(_mediationStatusState.value.isNotEmpty()) return@launch
            _mediationStatusState.update {
                // The whole tab is one section that covers every format.
                listOf(buildMediationStatus())
            }
        }
    }

    /**
     * Sets up the Ad Networks tab with information about connected ad networks.
     * Shows adapter name, version, network SDK version, status and the interstitial
     * and rewarded time limits configured per network, sorted by network name.
     */
    private fun setupAdNetworkTab(): Job {
        return AppScopes.mainScope.scope().launch {
            if(_adNetworkState.value.isNotEmpty()) return@launch
            _adNetworkState.update {
                // One item per registered adapter. A time limit stays null when the configuration
                // has no map or no entry for that sdk. Sorting by display name makes the order
                // independent of the registry's order.
                listOf(
                    DashboardSection(
                        category = DashboardCategory.AD_NETWORKS,
                        header = UiText.Resource(R.string.ah_ad_networks),
                        items = AdapterRegistry.adapters.getAll().map { (sdk, adapter) ->
                            DashboardItem.AdNetwork(
                                networkName = AdSdkNames.nameOf(sdk),
                                adapterVersion = adapter.adapterVersion,
                                networkSdkVersion = adapter.networkSdkVersion,
                                interstitialTimeLimit = MibeFenCore.instance.configuration.interstitialTimeLimits?.get(sdk)?.toString(),
                                rewardedTimeLimit = MibeFenCore.instance.configuration.rewardedTimeLimits?.get(sdk)?.toString(),
                                status = adapter.status
                            )
                        }.sortedBy { it.networkName }
                    )
                )
            }
        }
    }

    /**
     * Sets up the Features tab with managed toggle functionality.
     * Contains block all, report all, and time limit settings for interstitial and rewarded ads.
     * Changing a time limit clears and rebuilds the general info and ad network tabs.
     */
    private fun setupFeaturesTestTab(): Job {
        return AppScopes.mainScope.scope().launch {
            if(_featuresState.value.isNotEmpty()) return@launch
            _featuresState.update {
                // Block all and report all exclude each other: turning one on switches the other
                // off, while turning one off leaves the other alone. The two time-limit toggles
                // set the format flag and empty the general info and ad network flows so their
                // guards pass. They then relaunch both setups, so the initialization status and
                // per-network limits are rebuilt.
                listOf(
                    DashboardSection(
                        category = DashboardCategory.FEATURES,
                        header = UiText.Literal(""),
                        items = listOf(
                            DashboardItem.Toggle(
                                title = UiText.Resource(R.string.ah_block_all),
                                description = UiText.Resource(R.string.ah_block_all_desc),
                                getValue = { MibeFenCore.instance.isPimpEnabled },
                                setValue = { value ->
                                    MibeFenCore.instance.isPimpEnabled = value
                                    if (value) MibeFenCore.instance.isAnalysisEnabled = false
                                }
                            ),
                            DashboardItem.Toggle(
                                title = UiText.Resource(R.string.ah_report_all),
                                description = UiText.Resource(R.string.ah_report_all_desc),
                                getValue = { MibeFenCore.instance.isAnalysisEnabled },
                                setValue = { value ->
                                    MibeFenCore.instance.isAnalysisEnabled = value
                                    if (value) MibeFenCore.instance.isPimpEnabled = false
                                }
                            ),
                            DashboardItem.Toggle(
                                title = UiText.Resource(R.string.ah_dashboard_tli),
                                description = UiText.Resource(R.string.ah_dashboard_tli_desc),
                                getValue = { MibeFenCore.instance.isFormatEnabled(AdFormat.INTERSTITIAL) },
                                setValue = { value ->
                                    MibeFenCore.instance.setFormatEnabled(AdFormat.INTERSTITIAL, value)
                                    _generalInfoState.update { emptyList() }
                                    _adNetworkState.update { emptyList() }
                                    setupGeneralInfoTab()
                                    setupAdNetworkTab()
                                }
                            ),
                            DashboardItem.Toggle(
                                title = UiText.Resource(R.string.ah_dashboard_tlr),
                                description = UiText.Resource(R.string.ah_dashboard_tlr_desc),
                                getValue = { MibeFenCore.instance.isFormatEnabled(AdFormat.REWARDED) },
                                setValue = { value ->
                                    MibeFenCore.instance.setFormatEnabled(AdFormat.REWARDED, value)
                                    _generalInfoState.update { emptyList() }
                                    _adNetworkState.update { emptyList() }
                                    setupGeneralInfoTab()
                                    setupAdNetworkTab()
                                }
                            )
                        )
                    )
                )
            }
        }
    }

    /**
     * Retrieves the Unity mediation plugin version if the class is available in the current build.
     */
    private fun getUnityVersion(): String? {
        // The class is checked by name before AHUnityMediators is called, so the call is reached
        // only when the Unity mediation class is present; otherwise null is returned and the Unity
        // row is left out.
        return if (ClassChecker.isAvailable("com.mibefen.unity.mediation.AHUnityMediators")) {
            AHUnityMediators.getUnityVersion()
        } else {
            null
        }
    }

    /**
     * Builds SDK information section with version, configuration details, and Unity info.
     */
    private fun buildSdkInfo(): DashboardSection {
        // The stored long is shown as-is as the blocklist version.
        val bundleTimeStamp = SdkSettingsHolder.configCache()
            .getLong("bdTs")
        // Falls back to the given default when the key is missing.
        val configVersion = SdkSettingsHolder.settings()
            .getString("config_js", "")

        val items = mutableListOf<DashboardItem.Info>()

        // A fixed literal, not read from settings.
        items.add(
            DashboardItem.Info(
                UiText.Resource(R.string.ah_sdk_version),
                UiText.Literal("2.41.0")
            )
        )

        items.add(
            DashboardItem.Info(
                title = UiText.Resource(R.string.ah_blocklist_version),
                value = UiText.Literal(bundleTimeStamp.toString())
            )
        )

        items.add(
            DashboardItem.Info(
                title = UiText.Resource(R.string.ah_config_version),
                value = UiText.Literal(configVersion)
            )
        )

        val unityVersion = getUnityVersion()
        // Null and blank versions both skip the row, so the section has three or four items.
        if (!unityVersion.isNullOrBlank()) {
            items.add(
                DashboardItem.Info(
                    title = UiText.Resource(R.string.unity_plugin_version),
                    value = UiText.Literal(unityVersion)
                )
            )
        }

        return DashboardSection(
            category = DashboardCategory.GENERAL_INFO,
            header = UiText.Resource(R.string.ah_mibefen_info),
            items = items
        )
    }

    /**
     * Builds tracking information using app version info.
     */
    private fun buildTrackingInfo(): TrackingInfo {
        return TrackingInfo(
            appVersionName = AppInfo.version(),
            appVersionCode = AppInfo.versionCode()?.toString()
        )
    }

    /**
     * Builds app information section with bundle ID and version.
     */
    private fun buildAppInfo(): DashboardSection {
        // A missing bundle id or version shows as an empty literal rather than failing.
        return DashboardSection(
            category = DashboardCategory.GENERAL_INFO,
            header = UiText.Resource(R.string.ah_app_info),
            items = listOf(
                DashboardItem.Info(
                    title = UiText.Resource(R.string.ah_bundle_id),
                    value = UiText.Literal(AppInfo.bundleId() ?: "")
                ),
                DashboardItem.Info(
                    title = UiText.Resource(R.string.ah_app_version),
                    value = UiText.Literal(AppInfo.version() ?: "")
                )
            )
        )
    }

    /**
     * Builds device information with manufacturer/model and OS version.
     */
    private fun buildDeviceInfo(): DeviceInfo {
        // Manufacturer and model are joined with one space; the OS is the release string.
        return DeviceInfo(
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            operatingSystem = Build.VERSION.RELEASE
        )
    }

    /**
     * Gets the current local time formatted for display.
     */
    private fun getFormattedDate(): String {
        // The Z pattern adds the zone offset to the logged time. A new formatter is created per
        // call, so no SimpleDateFormat instance is shared between threads.
        return SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss Z",
            Locale.getDefault()
        ).format(Date())
    }


    /**
     * Builds SDK initialization status information.
     * Shows status of initialization, audio settings, and time limits in a unified section.
     */
    private fun buildInitStatus(): DashboardSection {
        val initializationState = DashboardData.initializationState().toString()
        val muteAutoPlaySound = StatusText.of(SdkStatus.muteAutoPlay()).text()

        // A disabled limit, a limit without a per-network value, or the first configured value in seconds
        val interstitialTimeLimit: StatusText? = when {
            // Order matters here. The disabled check wins first, a global limit then shows as
            // enabled, and only otherwise is the first map value formatted. With no map or an
            // empty map the result is null, and the row is dropped. For 1 the text is "1 second"
            // and for 30 it is "30 seconds"; 0 also reads "second" because the test is seconds <
            // 2.
            !MibeFenCore.instance.configuration.isInterstitialTimeLimitEnabled -> StatusText.Disabled
            MibeFenCore.instance.configuration.isInterstitialTimeLimitGlobal -> StatusText.Enabled
            else -> MibeFenCore.instance.configuration.interstitialTimeLimits?.values?.firstOrNull()?.let { seconds ->
                StatusText.Value("$seconds ${if (seconds < 2) "second" else "seconds"}")
            }
        }
        // Null when no limit text was produced.
        val interstitialTimeLimitText = interstitialTimeLimit?.text()

        // Same rules as the interstitial limit, applied to the rewarded configuration.
        val rewardedTimeLimit: StatusText? = when {
            !MibeFenCore.instance.configuration.isRewardedTimeLimitEnabled -> StatusText.Disabled
            MibeFenCore.instance.configuration.isRewardedTimeLimitGlobal -> StatusText.Enabled
            else -> MibeFenCore.instance.configuration.rewardedTimeLimits?.values?.firstOrNull()?.let { seconds ->
                StatusText.Value("$seconds ${if (seconds < 2) "second" else "seconds"}")
            }
        }
        val rewardedTimeLimitText = rewardedTimeLimit?.text()

        val debugEnabledText = StatusText.of(MibeFenCore.instance.isDebugEnabled).text()

        // Rows are initialization state, mute sound, each time limit that passes isEnabled, then
        // the debug flag, so the section has three to five items.
        val items = mutableListOf<DashboardItem.Info>().apply {
            add(
                DashboardItem.Info(
                    title = UiText.Resource(R.string.ah_initialization_state),
                    value = UiText.Literal(initializationState)
                )
            )
            add(
                DashboardItem.Info(
                    title = UiText.Resource(R.string.ah_mute_auto_play_sound),
                    value = muteAutoPlaySound
                )
            )
            // The time-limit row is added only when its text passes isEnabled; otherwise it is
            // left out.
            interstitialTimeLimitText?.takeIf { it.isEnabled() }?.let { value ->
                add(
                    DashboardItem.Info(
                        title = UiText.Resource(R.string.ah_interstitial_time_limit),
                        value = value
                    )
                )
            }
            rewardedTimeLimitText?.takeIf { it.isEnabled() }?.let { value ->
                add(
                    DashboardItem.Info(
                        title = UiText.Resource(R.string.ah_rewarded_time_limit),
                        value = value
                    )
                )
            }

            add(
                DashboardItem.Info(
                    title = UiText.Resource(R.string.ah_debug_enabled),
                    value = debugEnabledText
                )
            )
        }

        return DashboardSection(
            category = DashboardCategory.GENERAL_INFO,
            header = UiText.Resource(R.string.ah_sdk_initialization_status),
            items = items
        )
    }

    /**
     * Builds mediation status information showing initialization status and impression readiness for each ad format.
     */
    private fun buildMediationStatus(): DashboardSection {
        // The formats keep this fixed order. Each gets a Format item, an init status and an
        // impression status, plus a time-limit status for interstitial and rewarded, and then
        // names. That gives 4 items each for banner and native and 5 each for interstitial and
        // rewarded, 18 in all.
        val formats = listOf(AdFormat.BANNER, AdFormat.INTERSTITIAL, AdFormat.REWARDED, AdFormat.NATIVE)

        val allItems = formats.flatMap { format ->
            mutableListOf<DashboardItem>().apply {
                add(DashboardItem.Format(format = format))
                // A format with no recorded status shows the matching waiting state instead.
                val initStatus = DashboardData.initializationStatuses[format] ?: InitStatus.WAITING_INIT
                val impressionStatus = DashboardData.impressionStatuses[format] ?: InitStatus.WAITING_IMPRESSION

                add(DashboardItem.Status(status = initStatus))
                add(DashboardItem.Status(status = impressionStatus))
                if(format == AdFormat.INTERSTITIAL || format == AdFormat.REWARDED) {
                    val timeLimitStatus = DashboardData.timeLimitStatuses[format] ?: InitStatus.WAITING_TIME_LIMIT
                    add(DashboardItem.Status(status = timeLimitStatus))
                }
                // The names set becomes a list in its own iteration order; a format with no entry
                // gets an empty names item.
                val names = (DashboardData.namesByFormat[format] ?: emptySet()).toList()
                add(DashboardItem.Names(names = names))
            }
        }

        // The header uses the display name of adSdk as it is when this runs, or an empty literal
        // if it is unset.
        return DashboardSection(
            category = DashboardCategory.MEDIATIONS,
            header = UiText.Literal(adSdk?.let { AdSdkNames.nameOf(it) } ?: ""),
            items = allItems
        )
    }

}
