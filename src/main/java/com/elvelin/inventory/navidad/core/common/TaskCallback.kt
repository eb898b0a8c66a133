/*
 * Receives a task's outcome, a result, cancellation or failure, along with the context the caller
 * passed in.
 */
package com.elvelin.inventory.navidad.core.common

import app.errors.SdkError

interface TaskCallback<T> {
    fun onSuccess(result: T, context: ExecutionContext?)

    fun onCancelled(context: ExecutionContext?)

    fun onFailure(
        throwable: Throwable?,
        context: ExecutionContext?,
        error: SdkError?
    )
}
