package com.mibefen.sdk.engine.features.uan

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Result of a UAN operation. Holds either a success value of type T
 * or a [UANFailureReason] describing the reason for the failure.
 */
@Keep
@JvmInline
value class UANResult<out T> @PublishedApi internal constructor(private val value: Any?) : Serializable {

    /**
     * Failures are wrapped, so isFailure is true only for a failure. A success holding null, or
     * holding a UANFailureReason, still counts as success.
     */
    @PublishedApi
    internal class Failure(val reason: UANFailureReason) : Serializable {

        /**
         * Equality and hash use only the reason, so two failures with the same reason compare
         * equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Failure && this.reason == other.reason

        override fun hashCode(): Int = reason.hashCode()

        override fun toString(): String = "Failure($reason)"
    }

    /**
     * Returns true if this result is success - in other words - if it not a failure.
     */
    val isSuccess: Boolean
        get() = value !is Failure

    /**
     * Returns true if this result is failure - in other words - if it is a failure.
     */
    val isFailure: Boolean
        get() = value is Failure

    /**
     * Returns the result value if it is a success, or null otherwise.
     */
    fun getOrNull(): Any? {
        // A success holding null also returns null here; use isSuccess to tell it apart from a
        // failure.
        return if (isFailure) null else value
    }

    /**
     * Returns the [UANFailureReason] if this is a failure, or null otherwise.
     */
    fun uanReasonOrNull(): UANFailureReason? = if (value is Failure) value.reason else null

    override fun toString(): String = when (value) {
        is Failure -> value.toString()
        else -> "Success($value)"
    }

    companion object {
        @PublishedApi
        internal fun <T> successOf(value: T): UANResult<T> = UANResult(value)

        @PublishedApi
        internal fun <T> failureOf(reason: UANFailureReason): UANResult<T> = UANResult(Failure(reason))
    }
}
