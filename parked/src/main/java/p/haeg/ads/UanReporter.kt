/*
 * Records SDK failure events and sends them in batches. Each report combines adapter versions from
 * AdSdkRegistry with the core SDK's init and configuration state. addUan then stores the event
 * asynchronously in the application coroutine scope. sendUan later reads every stored event, sends
 * them as one batch and deletes them only after a successful send.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.uan.UANData
import com.mibefen.sdk.engine.features.uan.UANDataHandler
import com.mibefen.sdk.engine.features.uan.UANFailureReason
import kotlinx.coroutines.launch

object UanReporter {
    @JvmStatic
    fun addUan(uan: UANData) = AppScopes.scope().launch {
        UANDataHandler.createOrUpdateUAN(uan)
    }

    @JvmStatic
    fun reportFailure(
        failureReason: UANFailureReason,
        description: String = "",
        wrapperVersionId: Int = -1,
        adNetworkId: Int = -1,
        adFormatId: Int = -1,
        ahSDKSupportRange: String = "",
    ) {
        // -1 is the default meaning no id was given. In that case no adapter is looked up and the
        // versions fall back to empty strings.
        val adFormat = if (adFormatId != -1) AdSdk.valueFrom(adFormatId) else null
        val adNetwork = if (adNetworkId != -1) AdSdk.valueFrom(adNetworkId) else null
        val wrapperAdapter = adFormat?.let { AdSdkRegistry.adapters()[it] }
        val networkAdapter = adNetwork?.let { AdSdkRegistry.adapters()[it] }

        val wrapperVersion = wrapperAdapter?.version() ?: ""
        val networkVersion = networkAdapter?.version() ?: ""
        // A support range passed in explicitly takes precedence over the one the wrapper adapter
        // reports.
        val supportRange = when {
            ahSDKSupportRange.isNotEmpty() -> ahSDKSupportRange
            else -> wrapperAdapter?.supportRange() ?: ""
        }
        val geBlockMissing = MibeFenCore.isGeBlockMissing()
        val isRemoteConfigSdkInitied =
            MibeFenCore.initState() == InitState.InitializationSucceeded
        val isConfigInitied = MibeFenCore.configuration != null

        addUan(
            UANData(
                failureReason = failureReason,
                failureDescription = description,
                adFormatId = adNetworkId,
                adNetworkVersion = networkVersion,
                adNetworkId = adFormatId,
                wrapperVersion = wrapperVersion,
                wrapperSupportRange = supportRange,
                geblockMissing = geBlockMissing,
                initSucceeded = isRemoteConfigSdkInitied,
                configurationExists = isConfigInitied,
                lastUnitId = wrapperVersionId,
                lastPlacementId = wrapperVersionId
            )
        )
    }

    @JvmStatic
    fun reportVersionMismatch(
        adNetwork: AdSdk,
        adFormat: AdFormat
    ) {
        val adapter = AdSdkRegistry.adapters()[adNetwork]
        val supportRange = adapter?.supportRange() ?: ""
        val version = adapter?.version() ?: ""
        // apply makes the enum itself the failure reason. The adapter's range is passed as
        // ahSDKSupportRange, so it is used directly.
        UANFailureReason.VERSION_MISMATCH.apply {
            reportFailure(
                failureReason = this,
                description = getDescription(
                    adNetwork.displayName,
                    version,
                    supportRange
                ),
                wrapperVersionId = adFormat.id,
                adFormatId = adNetwork.id,
                ahSDKSupportRange = supportRange
            )
        }
    }

    @JvmStatic
    fun sendUan() = AppScopes.scope().launch {
        val uanEvents = UANDataHandler.fetchAllUANEvents()
        // When nothing is stored, the session uuid is saved under prev_pimp and no request is
        // sent.
        if (uanEvents.isEmpty()) {
            AdConfiguration.instance().put("prev_pimp", GlobalParamsConfig.sessionUuid.toString())
            return@launch
        }

        // On success, only the events fetched above are removed, so events stored during the send
        // remain. On any other result, all of them stay stored for a later call.
        NetworkSender.sendBatch(UanBatch(uanEvents)) { res, _, _ ->
            if (res == SendResult.SUCCESS) {
                launch {
                    UANDataHandler.removeUANEvents(uanEvents)
                }
            }
        }
    }
}
