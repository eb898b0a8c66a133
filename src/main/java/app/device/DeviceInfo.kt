/*
 * Device OS, hardware and screen details; @Keep getters survive code shrinking.
 */
package app.device

import androidx.annotation.Keep

interface DeviceInfo {
    val sdkInt: Int
    val osDescription: String
    val screenProperties: ScreenProperties

    @get:Keep
    val manufacturer: String

    @get:Keep
    val model: String

    @get:Keep
    val osVersion: String
}
