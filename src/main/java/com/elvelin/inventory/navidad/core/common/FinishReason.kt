package com.elvelin.inventory.navidad.core.common

/**
 * @param reason String form of the reason.
 */
enum class FinishReason(val reason: String) {
    /**
     * Have a positive response and positive load result
     */
    FINISHED_FILL("finished-fill"),

    /**
     * No fill
     */
    FINISHED_NO_FILL("finished-no-fill"),

    /**
     * Max timeout occurred for ad request
     */
    FINISHED_TIMEOUT("finished-timeout"),

    /**
     * Any kind of failure
     */
    FINISHED_FAIL("finished-fail"),

    /**
     * A load was interrupted
     */
    FINISHED_INTERRUPTED("finished-interrupted"),

    /**
     * No valid adapters found to satisfy the ad unit
     */
    NO_ADAPTERS("no-adapters"),

    /**
     * Configuration for the ad unit is invalid
     */
    INVALID_CONFIG("invalid-config")
}
