/*
 * Names seven external tracker ids. @Keep stops code shrinking from removing or renaming the
 * constants.
 */
package com.elvelin.felis.core.analytics.tracker.external

import androidx.annotation.Keep

@Keep
enum class ExternalTrackerId {
    AppsFlyer,
    Firebase,
    Singular,
    HuaweiAnalytics,
    TiktokApplog,
    TiktokDatalink,
    TrackingIO
}
