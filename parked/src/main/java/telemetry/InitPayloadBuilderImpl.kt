/*
 * Builds the JSON for an init telemetry event from environment, device, privacy, user and instance
 * data. It serializes the payload with a Moshi adapter created once per builder. Each build reads
 * the advertising info, derives a consent label from the privacy service and takes a fresh
 * sequence number from the instance provider.
 */
package telemetry

import androidx.annotation.RestrictTo
import app.environment.AdvertisingInfo
import app.environment.EnvironmentInfo
import app.privacy.PrivacyService
import app.sdk.SdkInfo
import app.user.UserStore
import com.elvelin.inventory.navidad.a11.telemetry.payload.InitEventPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import telemetry.identity.InstanceIdProvider

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class InitPayloadBuilderImpl(
    private val environmentInfo: EnvironmentInfo,
    private val privacyService: PrivacyService,
    private val ppsContext: UserStore,
    private val instanceProvider: InstanceIdProvider,
) : InitPayloadBuilder {

    private val payloadAdapter: JsonAdapter<InitEventPayload> =
        Moshi.Builder().build().adapter(InitEventPayload::class.java)

    /**
     * Branch order sets precedence: child-directed wins over do-not-sell, so childDirected true
     * with doNotSell false yields "child_directed". If doNotSell is null and childDirected is not
     * true, the result is null and the consent status is left unset.
     */
    private fun consentStatus(): String? {
        return when {
            privacyService.childDirected == true -> "child_directed"
            privacyService.doNotSell.value == true -> "do_not_sell_is_true"
            privacyService.doNotSell.value == false -> "do_not_sell_is_false"
            else -> null
        }
    }

    override suspend fun build(): String {
        // The advertising ID is only reported for non-child-directed apps without limited ad tracking.
        val advertisingId = if (privacyService.childDirected != true) {
            // A null childDirected is treated like false, so the ID is still fetched. A
            // limited-tracking result and a missing info object both give a null ID.
            environmentInfo
                .fetchAdvertisingInfo()
                ?.takeUnless(AdvertisingInfo::isLimited)
                ?.id
        } else {
            null
        }

        // Device info is read once, so every device field in the payload comes from the same
        // object.
        val deviceInfo = environmentInfo.deviceInfo
        val payload = InitEventPayload(
            eventSequenceNumber = instanceProvider.nextSequenceNumber(),
            obfuscatedSourceAppId = SdkInfo.instance.name(),
            sdkVersion = environmentInfo.sdkVersion,
            appId = environmentInfo.appId,
            platform = environmentInfo.platform,
            instanceId = instanceProvider.instanceId,
            countryCode = environmentInfo.countryCode,
            userId = ppsContext.userId.value,
            consentStatus = consentStatus(),
            deviceManufacturer = deviceInfo.manufacturer,
            deviceModel = deviceInfo.model,
            advertisingId = advertisingId,
            platformVersion = deviceInfo.osVersion,
            screenWidth = deviceInfo.screenSize.width,
            screenHeight = deviceInfo.screenSize.height,
            installSource = environmentInfo.installSource,
        )
        return payloadAdapter.toJson(payload)
    }
}
