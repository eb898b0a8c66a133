/*
 * Builds the outgoing payload by adding app, device, user and config context to a lifecycle event,
 * and serializes the result to JSON with Moshi. Each build draws a new sequence number from the
 * shared TelemetryIdentity, so payloads are numbered in the order they are built, not the order
 * they are sent.
 */
package lifecycle2

import app.device.AdvertisingInfoProvider
import app.inventory.config.ConfigOrigin
import app.inventory.config.ConfigRepository
import app.user.UserProfile
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventPayload
import com.squareup.moshi.Moshi
import json.AppKeyStore
import telemetry3.TelemetryIdentity

internal class LifecyclePayloadBuilderImpl(
    private val environmentInfo: AdvertisingInfoProvider,
    private val configService: ConfigRepository,
    private val ppsContext: UserProfile,
    private val instanceProvider: TelemetryIdentity,
) : LifecyclePayloadBuilder {
    /**
     * Built once per instance and reused for every serialize call.
     */
    private val payloadAdapter =
        Moshi.Builder().build().adapter(LifecycleEventPayload::class.java)

    override fun buildPayload(event: LifecycleEvent, detailedDataEnabled: Boolean): LifecycleEventPayload {
        // Read once, so the variant check below uses a single snapshot of both source and config.
        val configState = configService.stateFlow.value
        // Advances the shared counter once per build.
        val nextIndex = instanceProvider.nextSequenceNumber()

        // data is kept only when detailedDataEnabled is true. variant is null when the config came
        // from ConfigOrigin.STATIC, so a static config that has a variant still produces null.
        return LifecycleEventPayload(
            eventId = event.eventId,
            sequenceNumber = nextIndex,
            durationMillis = event.durationMillis,
            adUnit = event.adUnit,
            sdkAdapter = event.sdkAdapter,
            adAdapterId = event.adAdapterId,
            failReason = event.failReason,
            adInfo = event.adInfo,
            data = if (detailedDataEnabled) event.data else null,
            appKey = AppKeyStore.appKey,
            sdkVersion = environmentInfo.versionName,
            appId = environmentInfo.appId,
            appVersion = environmentInfo.sessionId,
            userId = instanceProvider.instanceId,
            variant = if (configState.source == ConfigOrigin.STATIC) null else configState.config?.variant,
            countryCode = environmentInfo.countryCode,
            publisherProvidedId = ppsContext.userId.value,
        )
    }

    override fun serialize(payload: LifecycleEventPayload): String = payloadAdapter.toJson(payload)
}
