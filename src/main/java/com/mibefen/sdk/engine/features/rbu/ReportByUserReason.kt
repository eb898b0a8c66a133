/*
 * Lists the reasons a user can give when reporting an ad, each with a numeric id, a wire value
 * used in logs and result strings, and display text.
 */
package com.mibefen.sdk.engine.features.rbu

enum class ReportByUserReason(val id: Int, val wireValue: String, val displayText: String) {
    AUTO_PLAY(1, "AUTO_PLAY", "Plays Sound or Video Automatically"),
    OFFENSIVE(2, "OFFENSIVE", "Contains Offensive Content"),
    DECEPTIVE(3, "DECEPTIVE", "Deceptive or Misleading"),
    POP_UP(4, "POP_UP", "Initiated a Pop-up"),
    DISLIKE_AD(5, "DISLIKE_AD", "I Don't Like the Ad Content"),
    REGULATION_VIOLATION(6, "REGULATION_VIOLATION", "Regulation Violation"),
    CONTENT_COVERED(7, "CONTENT_COVERED", "Covers the Site Content"),
    FLICKER_AD(8, "FLICKER_AD", "Flickering Ad"),
    IRRELEVANT(9, "IRRELEVANT", "Not Relevant to Me"),
    BROKEN_AD(10, "BROKEN_AD", "Broken Ad"),
    OTHER(99, "OTHER", "Other");

    companion object {
        /**
         * Any id with no match falls back to OTHER, so fromId(42) returns OTHER rather than
         * failing.
         */
        fun fromId(id: Int): ReportByUserReason =
            values().firstOrNull { it.id == id } ?: OTHER
    }
}
