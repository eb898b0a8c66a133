/*
 * Serialises a failure telemetry event to JSON with Moshi. Each call takes a fresh sequence number
 * and instance id from the telemetry identity and fills in the app key, app, SDK, country and
 * publisher-provided identifiers. The fail reason is always BAD_REQUEST. The error message is
 * attached only when detailed data is enabled.
 */
package telemetry2

import app.device.AdvertisingInfoProvider
import app.user.UserProfile
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailReason
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailureEventPayload
import json.AppKeyStore
import com.squareup.moshi.Moshi
import telemetry3.TelemetryIdentity

internal class FailurePayloadBuilderImpl(
    private val environmentInfo: AdvertisingInfoProvider,
    private val ppsContext: UserProfile,
    private val instanceProvider: TelemetryIdentity,
) : FailurePayloadBuilder {
    /**
     * The Moshi adapter is built once per instance and reused on every call.
     */
    private val payloadAdapter = Moshi
        .Builder()
        .build()
        .adapter(
        FailureEventPayload::class.java
    )

    override fun buildJson(errorMessage: String?, detailedDataEnabled: Boolean): String {
        // A null errorMessage is sent as an empty string under the "eM" key. When detailed data is
        // off, data is null instead of a map.
        val payload = FailureEventPayload(
            sequenceNumber = instanceProvider.nextSequenceNumber(),
            appKey = AppKeyStore.appKey,
            sdkVersion = environmentInfo.versionName,
            appId = environmentInfo.appId,
            appVersion = environmentInfo.sessionId,
            userId = instanceProvider.instanceId,
            countryCode = environmentInfo.countryCode,
            publisherProvidedId = ppsContext.userId.value,
            failReason = FailReason.BAD_REQUEST,
            // The error message is only attached when detailed data is enabled
            data = mapOf("eM" to errorMessage.orEmpty())
                .takeIf { detailedDataEnabled }
        )
        return payloadAdapter.toJson(payload)
    }
}
