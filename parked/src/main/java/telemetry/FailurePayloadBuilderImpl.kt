/*
 * Builds the JSON for a failure telemetry event. It fills a FailureEventPayload from environment
 * info, the user store and the instance ID provider, then serializes it with a Moshi adapter
 * created once per builder. Each call takes a fresh sequence number.
 */
package telemetry

import androidx.annotation.RestrictTo
import app.environment.EnvironmentInfo
import app.sdk.SdkInfo
import app.user.UserStore
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailReason
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailureEventPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import telemetry.identity.InstanceIdProvider

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class FailurePayloadBuilderImpl(
    private val environmentInfo: EnvironmentInfo,
    private val ppsContext: UserStore,
    private val instanceProvider: InstanceIdProvider,
) : FailurePayloadBuilder {

    private val payloadAdapter: JsonAdapter<FailureEventPayload> =
        Moshi.Builder().build().adapter(FailureEventPayload::class.java)

    override fun build(errorMessage: String?, detailedDataEnabled: Boolean): String {
        // The fail reason is fixed at BAD_REQUEST whatever the message is, and msg is included
        // only when detailed data is enabled.
        val payload = FailureEventPayload(
            eventSequenceNumber = instanceProvider.nextSequenceNumber(),
            obfuscatedSourceAppId = SdkInfo.instance.name(),
            sdkVersion = environmentInfo.sdkVersion,
            appId = environmentInfo.appId,
            platform = environmentInfo.platform,
            instanceId = instanceProvider.instanceId,
            countryCode = environmentInfo.countryCode,
            userId = ppsContext.userId.value,
            failReason = FailReason.BAD_REQUEST,
            msg = if (detailedDataEnabled) {
                // A null message is sent as an empty string under "eM", so enabling detail always
                // adds this one-entry map.
                mapOf("eM" to (errorMessage ?: ""))
            } else null,
        )
        return payloadAdapter.toJson(payload)
    }
}
