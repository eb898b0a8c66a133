/*
 * Names the two notification kinds, MISS and LOAD, sent as the c query parameter.
 */
package app.rtb.notification

enum class NotificationReason {
    MISS,
    LOAD
}
