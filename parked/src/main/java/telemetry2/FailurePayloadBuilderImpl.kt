package telemetry2

import app.device.AdvertisingInfoProvider
import app.user.UserProfile
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailReason
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailureEventPayload
import json.AppKeyStore
import rf.Moshi
import telemetry3.TelemetryIdentity

class FailurePayloadBuilderImpl(
    private val environmentInfo: AdvertisingInfoProvider,
    private val ppsContext: UserProfile,
    private val instanceProvider: TelemetryIdentity,
) : FailurePayloadBuilder {
    /**
     * One adapter is built per instance and reused for every call.
     */
    private val payloadAdapter = Moshi
        .Builder()
        .build()
        .adapter(
        FailureEventPayload::class.java
    )

    override fun buildJson(errorMessage: String?, detailedDataEnabled: Boolean): String {
        // Every call takes a fresh sequence number, so build once per event. The reason is always
        // BAD_REQUEST. A null message becomes an empty string when detailed data is on.
        val payload = FailureEventPayload(
            sq = instanceProvider.nextSequenceNumber(),
            ak = AppKeyStore.appKey,
            at = environmentInfo.versionName,
            aid = environmentInfo.appId,
            si = environmentInfo.sessionId,
            ii = instanceProvider.instanceId,
            lg = environmentInfo.countryCode,
            u = ppsContext.userId.value,
            r = FailReason.BAD_REQUEST,
            // The error message is only attached when detailed data is enabled
            meta = mapOf("eM" to errorMessage.orEmpty())
                .takeIf { detailedDataEnabled }
        )
        return payloadAdapter.toJson(payload)
    }
}
