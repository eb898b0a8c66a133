/*
 * Builds the init telemetry event as JSON with a Moshi adapter that is created once per instance.
 * Each call takes a new sequence number and works out the advertising id under the consent rules.
 * It then combines app, user, device and screen details with the privacy label from
 * getConsentState.
 */
package telemetry2

import app.consent.ConsentState
import app.device.AdvertisingInfoProvider
import app.user.UserProfile
import com.elvelin.inventory.navidad.a11.telemetry.payload.InitEventPayload
import json.AppKeyStore
import com.squareup.moshi.Moshi
import telemetry3.TelemetryIdentity

internal class InitPayloadBuilderImpl(
    private val environmentInfo: AdvertisingInfoProvider,
    private val privacyService: ConsentState,
    private val ppsContext: UserProfile,
    private val instanceProvider: TelemetryIdentity
) : InitPayloadBuilder {
    private val payloadAdapter = Moshi
        .Builder()
        .build()
        .adapter(
            InitEventPayload::class.java
        )

    override suspend fun buildJson(): String {
        // The advertising id is left out for child-directed users and when ad tracking is limited
        val advId = if (privacyService.childDirected != true) environmentInfo
            .requireAdvertisingIdInfo()
            ?.takeUnless { it.isLimitAdTrackingEnabled }
            ?.id
        else null

        // Screen properties are read once and supply both width and height.
        val screenProperties = environmentInfo.deviceInfo.screenProperties
        val payload = InitEventPayload(
            sequenceNumber = instanceProvider.nextSequenceNumber(),
            appKey = AppKeyStore.appKey,
            sdkVersion = environmentInfo.versionName,
            appId = environmentInfo.appId,
            appVersion = environmentInfo.sessionId,
            userId = instanceProvider.instanceId,
            countryCode = environmentInfo.countryCode,
            publisherProvidedId = ppsContext.userId.value,
            privacySettings = getConsentState(),
            deviceMake = environmentInfo.deviceInfo.manufacturer,
            deviceModel = environmentInfo.deviceInfo.model,
            deviceOsVersion = environmentInfo.deviceInfo.osVersion,
            deviceWidth = screenProperties.width,
            deviceHeight = screenProperties.height,
            deviceOs = environmentInfo.platform2,
            advertisingId = advId
        )
        return payloadAdapter.toJson(payload)
    }

    /**
     * The checks run in order, so child-directed takes precedence. For example, childDirected true
     * with doNotSell false gives "child_directed". The result is null when childDirected is not
     * true and the do-not-sell value is still null.
     */
    private fun getConsentState(): String? = when {
        privacyService.childDirected == true -> "child_directed"
        privacyService.doNotSellFlow.value == true -> "do_not_sell_is_true"
        privacyService.doNotSellFlow.value == false -> "do_not_sell_is_false"

        else -> null
    }
}
