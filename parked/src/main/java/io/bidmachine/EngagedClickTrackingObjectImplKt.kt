/*
 * Converts an engaged-click report into a protobuf Struct value.
 */
@file:JvmName("EngagedClickTrackingObjectImplKt")

package io.bidmachine

import com.explorestack.protobuf.Struct
import com.explorestack.protobuf.Value
import io.bidmachine.rendering.model.engagedclick.EngagedClickReport
import io.bidmachine.utils.putField
import io.bidmachine.utils.toProtoValue

internal const val KEY_ENGAGED_CLICK_CONTEXT = "engaged_click_context"
private const val KEY_ACTION = "action"
private const val KEY_CREATIVE_PROFILE = "creative_profile"
private const val KEY_PROFILE_SOURCE = "profile_source"
private const val KEY_INTERACTION_DURATION_MS = "interaction_duration_ms"
private const val KEY_DIFF_SCORE = "diff_score"
private const val KEY_AMBIENT_DIFF = "ambient_diff"

/**
 * Action, profile, source and duration are always put. Diff score and ambient diff are put only
 * when non-null, as Double. Any exception while building gives null, and the caller then skips the
 * callback.
 */
internal fun EngagedClickReport.toContextValue(): Value? =
    runCatching {
        Struct
            .newBuilder()
            .putField(KEY_ACTION, engagedClickAction.value)
            .putField(KEY_CREATIVE_PROFILE, profile.value)
            .putField(KEY_PROFILE_SOURCE, source.value)
            .putField(KEY_INTERACTION_DURATION_MS, interactionDurationMs)
            .apply {
                diffScore?.let { putField(KEY_DIFF_SCORE, it.toDouble()) }
                ambientDiff?.let { putField(KEY_AMBIENT_DIFF, it.toDouble()) }
            }.toProtoValue()
    }.getOrNull()
